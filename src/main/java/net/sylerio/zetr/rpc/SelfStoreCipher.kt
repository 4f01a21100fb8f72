/*
 * Encrypts and decrypts self-stored blobs with keys derived by blake2b hashing. masterKey combines
 * a vault id with the owner's verifying key. encrypt and decrypt each hash that master key with a
 * slot id and sequence number into a per-blob symmetric key, so both calls need the same three
 * values. encrypt returns the random nonce it picked, and decrypt needs that nonce back.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.blake2b
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.zetr.bus.protocol.BinaryData

object SelfStoreCipher {
    // Master key: first 32 bytes of blake2b over the vault id and the owner's verifying key.
    fun masterKey(
        vaultId: BinaryData,
        ownerSigningKey: SigningSecretKey,
    ): BinaryData {
        val material = "zetr:self-store:master:v1|".encodeToByteArray() +
            vaultId.toByteArray() + "|".encodeToByteArray() +
            ownerSigningKey.verifyingKey.keyBytes.asByteArray()
        return BinaryData.of(blake2b(material.asUByteArray()).asByteArray().copyOfRange(0, 32))
    }

    fun encrypt(
        masterKey: BinaryData,
        slotId: BinaryData,
        seq: Long,
        plaintext: BinaryData,
    ): Pair<BinaryData, BinaryData> {
        // A fresh random nonce on every call means the same plaintext under the same slot and seq
        // still gives different output.
        val nonce = BinaryData.random(SymmetricKey.nonceLength)
        val key = SymmetricKey(deriveBlobKey(masterKey, slotId, seq).toByteArray().asUByteArray())
        val ciphertext = key.encryptWithNonce(
            plaintext.toByteArray().asUByteArray(),
            nonce.toByteArray().asUByteArray(),
            null,
        )
        // The first element is the nonce, which must be stored with the ciphertext for decrypt.
        return nonce to BinaryData.of(ciphertext.asByteArray())
    }

    fun decrypt(
        masterKey: BinaryData,
        slotId: BinaryData,
        seq: Long,
        nonce: BinaryData,
        ciphertext: BinaryData,
    ): BinaryData {
        val key = SymmetricKey(deriveBlobKey(masterKey, slotId, seq).toByteArray().asUByteArray())
        val result = runCatching {
            key.decryptWithNonce(
                ciphertext.toByteArray().asUByteArray(),
                nonce.toByteArray().asUByteArray(),
            )
        }
        val error = result.exceptionOrNull()
        // Any exception from decryption is rethrown as IllegalStateException, carrying the seq and
        // the original message.
        if (error != null) {
            throw IllegalStateException("self-store decryption failed for seq=$seq: ${error.message}")
        }
        return BinaryData.of(result.getOrThrow().asByteArray())
    }

    // Per-blob key derived from the master key, the slot id and the sequence number.
    private fun deriveBlobKey(
        masterKey: BinaryData,
        slotId: BinaryData,
        seq: Long,
    ): BinaryData {
        val material = "zetr:self-store:blob:v1|".encodeToByteArray() +
            masterKey.toByteArray() + "|".encodeToByteArray() +
            slotId.toByteArray() + "|".encodeToByteArray() +
            seq.toBigEndianBytes()
        return BinaryData.of(blake2b(material.asUByteArray()).asByteArray().copyOfRange(0, 32))
    }

    private fun Long.toBigEndianBytes(): ByteArray {
        var value = this
        val out = ByteArray(8)
        // Fills the array from the last byte backwards, taking the low 8 bits each step. For
        // example, 258 gives 02 at index 7, 01 at index 6 and zeros before that.
        for (index in 7 downTo 0) {
            out[index] = (value and 0xff).toByte()
            value = value shr 8
        }
        return out
    }
}
