/*
 * Checks SelfStoreCipher encryption under a master key derived from a vault id and the owner's
 * key. Also checks that SelfStoreCrypto signs and verifies blobs and heads for a slot computed
 * from the owner principal and two names. A head carries selfStoredBlobHash of its blob, which
 * ties the two records together. Changing any signed field makes verification fail.
 */
package net.sylerio.zetr.rpc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreCrypto
import net.sylerio.zetr.bus.protocol.computeSelfStoreSlotId
import net.sylerio.zetr.bus.protocol.selfStoredBlobHash

class SelfStoreSignatureTest {
    init { initCrypto() }

    private val owner = SigningSecretKey.new()
    private val vaultId = BinaryData.random(32)
    private val slotId = computeSelfStoreSlotId(PrincipalId(BinaryData.of(owner.verifyingKey.keyBytes)), "selnero", "groups")
    /**
     * Both tests share this master key and slot, so only the sequence number and contents differ.
     */
    private val master = SelfStoreCipher.masterKey(vaultId, owner)

    @Test
    fun signedBlobAndHeadVerifyAndDecrypt() {
        val plain = BinaryData.fromUtf8("group list")
        // The same seq, 3, is used both to encrypt and to sign the blob, and decryption below
        // reads it back from the blob.
        val (nonce, ciphertext) = SelfStoreCipher.encrypt(master, slotId, 3, plain)
        val blob = SelfStoreCrypto.signBlob(owner, slotId, 3, 10, nonce, ciphertext)
        // The head refers to the blob through its hash rather than its contents.
        val head = SelfStoreCrypto.signHead(owner, slotId, 3, selfStoredBlobHash(blob), 11)

        assertTrue(SelfStoreCrypto.verifyBlob(blob))
        assertTrue(SelfStoreCrypto.verifyHead(head))
        assertEquals(plain, SelfStoreCipher.decrypt(master, slotId, blob.seq, blob.nonce, blob.ciphertext))
        // The per-blob key depends on the sequence number.
        assertFailsWith<IllegalStateException> { SelfStoreCipher.decrypt(master, slotId, 4, blob.nonce, blob.ciphertext) }
    }

    @Test
    fun tamperedOrForeignRecordsAreRefused() {
        val (nonce, ciphertext) = SelfStoreCipher.encrypt(master, slotId, 1, BinaryData.fromUtf8("x"))
        val blob = SelfStoreCrypto.signBlob(owner, slotId, 1, 10, nonce, ciphertext)
        val head = SelfStoreCrypto.signHead(owner, slotId, 1, selfStoredBlobHash(blob), 11)

        // Each copy changes one signed field or the signature itself, and each one must fail
        // verification.
        assertFalse(SelfStoreCrypto.verifyBlob(blob.copy(seq = 2)))
        assertFalse(SelfStoreCrypto.verifyHead(head.copy(latestSeq = 2)))
        val other = PrincipalId(BinaryData.of(SigningSecretKey.new().verifyingKey.keyBytes))
        assertFalse(SelfStoreCrypto.verifyBlob(blob.copy(ownerPrincipalId = other)))
        assertFalse(SelfStoreCrypto.verifyHead(head.copy(ownerSignature = BinaryData.random(3))))
    }
}
