package net.sylerio.zetr.zetr

/**
 * A picked file with its name, MIME type, size and raw bytes in [data].
 */
data class PickedFile(
    val name: String,
    val mimeType: String,
    val size: Long,
    val data: ByteArray,
) {
    /**
     * Overridden because ByteArray equality is by reference; data is compared by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PickedFile) return false
        return name == other.name && mimeType == other.mimeType &&
            size == other.size && data.contentEquals(other.data)
    }

    /**
     * Uses contentHashCode so equal byte contents give equal hashes, matching equals.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
