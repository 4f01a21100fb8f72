// Stand-in for Smartint from the maker's net.sylerio.bintools library. It was written from this
// project's callers: the decode side from the legacy decoders in ClientAuthModels.kt, and the
// encode side for the net.sylerio.bipack stand-in. It is not the original source. The scheme is
// this stand-in's own choice, so it is self-consistent only.
package net.sylerio.bintools

/**
 * Variable-length integers.
 *
 * Unsigned: little-endian groups of 7 bits, with the high bit (0x80) set on every byte except the
 * last. Values 0..127 take one byte, and a full 64-bit value takes 10 bytes. Only the shortest
 * form is accepted when reading, so every value has exactly one encoding.
 *
 * Signed: zig-zag (0, -1, 1, -2, 2, ... map to 0, 1, 2, 3, 4, ...), then unsigned.
 */
object Smartint {
    private const val MAX_BYTES = 10

    fun encodeUnsigned(value: ULong): ByteArray {
        val buffer = ByteArray(MAX_BYTES)
        var rest = value
        var count = 0
        while (rest >= 0x80u) {
            buffer[count++] = ((rest and 0x7fu).toInt() or 0x80).toByte()
            rest = rest shr 7
        }
        buffer[count++] = rest.toInt().toByte()
        return buffer.copyOf(count)
    }

    fun encodeSigned(value: Long): ByteArray =
        encodeUnsigned(((value shl 1) xor (value shr 63)).toULong())

    /** Throws [DataSource.EndOfData] on underrun, and IllegalArgumentException on overflow or a non-shortest form. */
    fun decodeUnsigned(source: DataSource): ULong {
        var result = 0uL
        var shift = 0
        for (index in 0 until MAX_BYTES) {
            val byte = source.readByte().toInt() and 0xff
            val group = (byte and 0x7f).toULong()
            if (index == MAX_BYTES - 1) {
                // The 10th byte carries only the top bit of a 64-bit value.
                require(byte <= 1) { "smartint overflows 64 bits" }
            }
            result = result or (group shl shift)
            if (byte and 0x80 == 0) {
                require(byte != 0 || index == 0) { "smartint is not in shortest form" }
                return result
            }
            shift += 7
        }
        throw IllegalArgumentException("smartint is longer than $MAX_BYTES bytes")
    }

    fun decodeSigned(source: DataSource): Long {
        val raw = decodeUnsigned(source).toLong()
        return (raw ushr 1) xor -(raw and 1L)
    }
}
