/*
 * Serializable attachment reference: id and encryption key encoded through BinaryDataSerializer,
 * plus total size, chunk count and a chunk size that defaults to CHUNK_SIZE.
 */
package selnero

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class AttachmentRef(
    @Serializable(with = BinaryDataSerializer::class) val attachmentId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class) val encryptionKey: BinaryData,
    val size: Long,
    val chunkCount: Int,
    val chunkSize: Int = CHUNK_SIZE,
) {
    companion object {
        /**
         * 256 * 1024 = 262144, used as chunkSize when a constructor call or decoded input omits
         * it.
         */
        const val CHUNK_SIZE = 256 * 1024
    }
}
