/*
 * Frames a payload into a binary block and back. The encode functions prepend one header byte that
 * holds a 0..31 magic number and a Type ordinal. decode reads that byte, builds the matching
 * subclass, and decrypts Container payloads with the given key ring. Each result exposes the
 * recovered plain text and its magic, and the sealed or encrypted kinds also keep their decoded
 * Container or SealedBox. Messages are carried as Plain blocks tagged with UnifiedMessage.MAGIC.
 */
package net.sylerio.zetr.block

import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.Container
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.UniversalRing
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.toBinaryData

/**
 * Unified block - a connectiing block to pack all kinds of data into a platform-independent form
 * with encryption. Each block has 5 bit magic number to unpack real block types and a type itself.
 */
sealed class UnifiedBlock {
    /**
     * Client-defined magic number
     */
    abstract val magic: Int;

    /**
     * unencrypted plain text data
     */
    abstract val plainText: BinaryData

    /**
     * Each entry's ordinal is written into the low 3 bits of the header, so reordering or
     * inserting entries changes the wire format; only ids 0..3 decode, and 4..7 are rejected.
     */
    enum class Type {
        PLAIN,
        SEALED,
        ENCRYPTED,
        SEALED_ENCRYPTED,
    }

    /**
     * Decryption failed - most probably due to a missing key reason is English text explanation.
     */
    class DecryptionFailedException(val reason: String = "missing key to decrypt") : Exception(reason)

    /**
     * Container encrypted block
     */
    class Encrypted(
        override val magic: Int,
        override val plainText: BinaryData,
        val container: Container,
    ) : UnifiedBlock()

    class Sealed(
        override val magic: Int,
        override val plainText: BinaryData,
        val sealedBox: SealedBox,
    ) : UnifiedBlock()

    class SealedEncrypted(
        override val magic: Int,
        override val plainText: BinaryData,
        val container: Container,
        val sealedBox: SealedBox,
    ) : UnifiedBlock()

    class Plain(override val magic: Int, override val plainText: BinaryData) : UnifiedBlock()

    companion object {
        // header byte: magic in the upper 5 bits, type ordinal in the lower 3 bits
        private fun packHeader(magic: Int, type: Type): ByteArray {
            // The bound keeps magic within 5 bits: magic 31 with SEALED_ENCRYPTED gives (31 shl 3)
            // or 3 = 251, which still fits a byte but turns negative after toByte.
            require(magic in 0..31) { "magic number is out of range [0..31]" }
            return byteArrayOf(((magic shl 3) or (type.ordinal)).toByte())
        }

        private fun unpackHeader(header: Byte): Pair<Type, Int> {
            val typeId = header.toInt() and 7
            val type = Type.entries.getOrNull(typeId)
                ?: throw IllegalArgumentException("unknown UnifiedBlock type id: $typeId")
            // The 0xFF mask undoes sign extension before the shift, so header byte 41 decodes to
            // type 1 (SEALED) and magic 5, and the byte stored as -5 still yields magic 31.
            return type to (header.toInt() and 0xFF ushr 3)
        }

        fun encodePlain(plainText: BinaryData, magic: Int = 0): BinaryData =
            BinaryData(packHeader(magic, Type.PLAIN) + plainText.unsafeByteArray)

        fun encodeContainer(container: Container, magic: Int = 0): BinaryData =
            BinaryData(packHeader(magic, Type.ENCRYPTED) + container.encoded.asByteArray())

        fun encodeSealed(sealedBox: SealedBox, magic: Int = 0): BinaryData =
            BinaryData(packHeader(magic, Type.SEALED) + sealedBox.encoded.asByteArray())

        /**
         * Writes the sealed box unchanged; decode expects that box's message to be a
         * Bipack-encoded Container, otherwise the SEALED_ENCRYPTED branch cannot read it.
         */
        fun encodeSealedContainer(sealedBox: SealedBox, magic: Int = 0): BinaryData {
            return BinaryData(packHeader(magic, Type.SEALED_ENCRYPTED) + sealedBox.encoded.asByteArray())
        }

        fun encodeMessage(message: UnifiedMessage): BinaryData =
            encodePlain(BinaryData.of(BipackEncoder.encode(UnifiedMessage.serializer(), message)), UnifiedMessage.MAGIC)

        /**
         * Extract [UnifiedBlock] from the binary block, decrypting it with [keyRing] where needed.
         * Throws [DecryptionFailedException] if the data can't be decrypted.
         */
        fun decode(
            encodedUnifiedBlock: BinaryData,
            keyRing: UniversalRing = UniversalRing.EMPTY
        ): UnifiedBlock {
            // An empty array is rejected here; a one-byte block is valid and leaves an empty
            // payload, which for PLAIN becomes empty plain text.
            require(encodedUnifiedBlock.size >= 1) { "invalid block size" }
            val (type, magic) = unpackHeader(encodedUnifiedBlock.unsafeByteArray[0])
            val encoded = encodedUnifiedBlock.unsafeByteArray.sliceArray(1..<encodedUnifiedBlock.size)
            return when (type) {
                Type.PLAIN -> Plain(magic, encoded.toBinaryData())
                Type.ENCRYPTED -> {
                    val container = Container.decode(encoded.asUByteArray())
                    // decryptWith signals failure with null, which is turned into
                    // DecryptionFailedException instead of a block without plain text.
                    val decrypted = container.decryptWith(keyRing)?.toBinaryData()
                    if (decrypted != null)
                        Encrypted(magic, decrypted, container)
                    else throw DecryptionFailedException()
                }

                Type.SEALED -> {
                    val box = BipackDecoder.decode(encoded.toDataSource(), SealedBox.serializer())
                    Sealed(magic, box.message.toBinaryData(), box)
                }

                Type.SEALED_ENCRYPTED -> {
                    val box = BipackDecoder.decode(encoded.toDataSource(), SealedBox.serializer())
                    // The sealed box's message is itself a Bipack-encoded Container, unwrapped
                    // before decryption; the box is kept next to the container in the result.
                    val container = BipackDecoder.decode(box.message.toDataSource(), Container.serializer())
                    val decrypted = container.decryptWith(keyRing)?.toBinaryData()
                    if (decrypted != null)
                        SealedEncrypted(magic, decrypted, container,box)
                    else throw DecryptionFailedException()
                }

            }
        }

        fun decodeMessage(
            encodedUnifiedBlock: BinaryData,
            keyRing: UniversalRing = UniversalRing.EMPTY
        ): UnifiedMessage {
            decode(encodedUnifiedBlock,keyRing).let {
                // Only blocks tagged with UnifiedMessage.MAGIC pass, matching what encodeMessage
                // writes; any block type is accepted as long as the magic matches and decoding
                // succeeds.
                require(it.magic == UnifiedMessage.MAGIC) { "UnifiedMessage requires magic=0, got ${it.magic}"}
                return BipackDecoder.decode(it.plainText.toByteArray().toDataSource(), UnifiedMessage.serializer())
            }
        }

    }
}
