// Stand-in for DataSource and toDataSource from the maker's net.sylerio.bintools library. It was
// written from this project's callers (ClientAuthModels.kt, Container.kt, PackingKt.kt,
// RpcWireCodec.kt, UnifiedBlock.kt, NodeTransport.kt, InMemoryNodeTransportSession.kt). It is not
// the original source.
package net.sylerio.bintools

/**
 * A forward-only byte reader. A read past the end throws [EndOfData], and the reader consumes
 * nothing in that case.
 */
interface DataSource {
    /** Reads one byte. */
    fun readByte(): Byte

    /** Reads exactly [size] bytes. */
    fun readBytes(size: Int): ByteArray

    /** Thrown when the source has fewer bytes than a read asks for. */
    class EndOfData : Exception("end of data")
}

/** Reads this array from its first byte. The array is not copied, so don't change it while reading. */
fun ByteArray.toDataSource(): DataSource = ByteArrayDataSource(this)

/** Reads this array from its first byte. The array is not copied, so don't change it while reading. */
fun UByteArray.toDataSource(): DataSource = ByteArrayDataSource(asByteArray())

private class ByteArrayDataSource(private val data: ByteArray) : DataSource {
    private var position = 0

    override fun readByte(): Byte {
        if (position >= data.size) throw DataSource.EndOfData()
        return data[position++]
    }

    override fun readBytes(size: Int): ByteArray {
        require(size >= 0) { "negative size: $size" }
        // Checked before allocating, so a corrupt length cannot force a huge allocation.
        if (size > data.size - position) throw DataSource.EndOfData()
        val result = data.copyOfRange(position, position + size)
        position += size
        return result
    }
}
