/*
 * Wraps a byte array as a value type for protocol payloads: the constructor copies its source and
 * toByteArray copies out, while equality, hashing, ordering and hex output all read the one stored
 * array. Companion factories build values from signed or unsigned arrays, random bytes, UTF-8 text
 * or hex, and toString gives lowercase hex that fromHex reads back.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.crypto2.randomUBytes

@Serializable(with = BinaryDataSerializer::class)
class BinaryData(source: ByteArray) : Comparable<BinaryData> {
    /**
     * Copied so later writes to the source array cannot change this value or its hash.
     */
    private val bytes = source.copyOf()

    companion object {
        private val HEX = "0123456789abcdef".toCharArray()
        val EMPTY = BinaryData(ByteArray(0))
        fun of(bytes: ByteArray) = BinaryData(bytes)
        fun of(bytes: UByteArray) = BinaryData(bytes.asByteArray())
        fun random(size: Int): BinaryData = randomUBytes(size).toByteArray().toBinaryData()
        fun fromHex(hex: String): BinaryData {
            // Odd length is rejected up front because the loop reads two characters per output
            // byte.
            require(hex.length % 2 == 0) { "hex length must be even" }
            val out = ByteArray(hex.length / 2)
            var index = 0
            while(index < hex.length) {
                // High nibble from the first digit, low nibble from the second: "aF" gives 10 shl
                // 4 or 15 = 0xaf.
                out[index / 2] = (hexDigit(hex[index]) shl 4 or hexDigit(hex[index + 1])).toByte()
                index += 2
            }
            return BinaryData(out)
        }
        fun fromUtf8(value: String): BinaryData = BinaryData(value.encodeToByteArray())

        private fun hexDigit(char: Char): Int = when (char) {
            in '0'..'9' -> char.code - '0'.code
            in 'a'..'f' -> char.code - 'a'.code + 10
            in 'A'..'F' -> char.code - 'A'.code + 10
            else -> error("invalid hex digit: $char")
        }
    }

    /**
     * Returns a defensive byte copy.
     */
    fun toByteArray(): ByteArray = bytes.copyOf()

    /**
     * Fast access to the wrapped copy, the same bytes that equality, hash and hex use. Treat it as
     * read-only.
     */
    val unsafeByteArray: ByteArray = bytes

    val size: Int
        get() = bytes.size

    /**
     * Compares bytes as unsigned values, lexicographically; on a shared prefix the shorter array
     * sorts first, so [0x80] is greater than [0x7f] and [0x01] is less than [0x01, 0x00].
     */
    override fun compareTo(other: BinaryData): Int {
        val commonSize = minOf(bytes.size, other.bytes.size)
        for(i in 0 until commonSize) {
            val left = bytes[i].toInt() and 0xff
            val right = other.bytes[i].toInt() and 0xff
            if (left != right) return left - right
        }
        return bytes.size - other.bytes.size
    }

    override fun equals(other: Any?): Boolean = other is BinaryData && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = toHex()

    fun toHex(): String {
        val out = CharArray(bytes.size * 2)
        var index = 0
        for(byte in bytes) {
            val value = byte.toInt() and 0xff
            out[index++] = HEX[value ushr 4]
            out[index++] = HEX[value and 0x0f]
        }
        return out.concatToString()
    }

}
