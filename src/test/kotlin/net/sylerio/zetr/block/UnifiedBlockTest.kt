/*
 * Tests UnifiedBlock encoding and decoding for each block kind: plain blocks with a magic value,
 * messages carried in a ClientBlock, blocks encrypted in a Container, sealed blocks, and sealed
 * encrypted ones. Encrypted kinds decode only when the ring holds the key. Sealed kinds list as
 * signers just the keys whose signature still checks. The last test covers inputs that decode and
 * encodePlain refuse.
 */
package net.sylerio.zetr.block

import net.sylerio.crypto2.Container
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.UniversalRing
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class UnifiedBlockTest {
    init { initCrypto() }

    private val text = BinaryData.fromUtf8("hello")
    private val key = SymmetricKey.new()
    private val ring = UniversalRing.from(key)

    @Test
    fun plainAndMessageRoundTrip() {
        // Magic 31 is accepted here and 32 throws in the last test, so 31 is the highest magic
        // these tests accept.
        val plain = assertIs<UnifiedBlock.Plain>(UnifiedBlock.decode(UnifiedBlock.encodePlain(text, magic = 31)))
        assertEquals(31, plain.magic)
        assertEquals(text, plain.plainText)

        val message = UnifiedMessage(text = "hi").withMetadata("n", 42)
        val block = ClientBlock(recipients = listOf(PrincipalId(BinaryData.random(32))), payload = UnifiedBlock.encodeMessage(message))
        assertEquals(42, block.getUnifiedMessage().metadataAs<Int>("n"))
        assertEquals("hi", block.getUnifiedMessage().text)
    }

    @Test
    fun encryptedBlocksNeedTheKey() {
        val container = Container.createWith(text.toByteArray().asUByteArray(), key)
        val encrypted = UnifiedBlock.encodeContainer(container)
        assertEquals(text, assertIs<UnifiedBlock.Encrypted>(UnifiedBlock.decode(encrypted, ring)).plainText)
        // Without a ring, decoding the encrypted kind throws DecryptionFailedException instead of
        // returning a block.
        assertFailsWith<UnifiedBlock.DecryptionFailedException> { UnifiedBlock.decode(encrypted) }

        val signer = SigningSecretKey.new()
        val box = SealedBox.create(container.encoded, signer)
        val sealedEncrypted = UnifiedBlock.decode(UnifiedBlock.encodeSealedContainer(box), ring)
        assertIs<UnifiedBlock.SealedEncrypted>(sealedEncrypted)
        assertEquals(text, sealedEncrypted.plainText)
        // Keys are mapped to byte lists, so the comparison is on key bytes and not on key objects.
        assertEquals(listOf(signer.verifyingKey.keyBytes.toList()), sealedEncrypted.sealedBox.signedByKeys.map { it.keyBytes.toList() })
    }

    @Test
    fun sealedBlockKeepsOnlyValidSigners() {
        val signer = SigningSecretKey.new()
        val encoded = UnifiedBlock.encodeSealed(SealedBox.create(text.toByteArray().asUByteArray(), signer)).toByteArray()
        val sealed = assertIs<UnifiedBlock.Sealed>(UnifiedBlock.decode(BinaryData(encoded)))
        assertEquals(text, sealed.plainText)
        assertEquals(1, sealed.sealedBox.signedByKeys.size)
        // Tamper with the last byte of the message: the signature no longer holds.
        val messageEnd = 1 + 1 + text.size
        encoded[messageEnd - 1] = (encoded[messageEnd - 1] + 1).toByte()
        val tampered = assertIs<UnifiedBlock.Sealed>(UnifiedBlock.decode(BinaryData(encoded)))
        // Decoding still succeeds after tampering; the broken signature only leaves signedByKeys
        // empty.
        assertTrue(tampered.sealedBox.signedByKeys.isEmpty())
    }

    @Test
    fun unknownTypeAndBadMagicAreRefused() {
        // A single byte 7 matches no block type, so decode throws IllegalArgumentException instead
        // of returning a block.
        assertFailsWith<IllegalArgumentException> { UnifiedBlock.decode(BinaryData(byteArrayOf(7))) }
        assertFailsWith<IllegalArgumentException> { UnifiedBlock.encodePlain(text, magic = 32) }
        assertFailsWith<IllegalArgumentException> { UnifiedBlock.decodeMessage(UnifiedBlock.encodePlain(text, magic = 1)) }
    }
}
