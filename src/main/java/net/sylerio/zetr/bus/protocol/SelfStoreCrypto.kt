/*
 * Builds self-store blobs and heads signed by their owner, and checks those signatures. Each sign
 * function first builds the record with an empty signature. It packs that record into its signable
 * payload using the protocol's payload functions, signs the payload with the owner's secret key,
 * and returns a copy that carries the signature. The owner principal id is set to the raw bytes of
 * the owner's verifying key. Verification therefore rebuilds the public key directly from that id,
 * with no separate key lookup.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey

object SelfStoreCrypto {
    fun signBlob(
        ownerSigningKey: SigningSecretKey,
        slotId: BinaryData,
        seq: Long,
        createdAtMs: Long,
        nonce: BinaryData,
        ciphertext: BinaryData,
        prevBlobHash: BinaryData? = null,
    ): SelfStoredBlob {
        // The ciphertext hash is derived here, so callers cannot supply a mismatched one. The
        // empty signature is only a placeholder: the signing payload leaves out ownerSignature, so
        // the placeholder never enters the signed bytes.
        val unsigned = SelfStoredBlob(
            ownerPrincipalId = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes)),
            slotId = slotId,
            seq = seq,
            createdAtMs = createdAtMs,
            prevBlobHash = prevBlobHash,
            nonce = nonce,
            ciphertext = ciphertext,
            ciphertextHash = WireCodec.hash(ciphertext),
            ownerSignature = BinaryData.EMPTY,
        )
        // The copy changes only the signature. Packing the returned blob's payload therefore gives
        // the same bytes that were signed, which is what verifyBlob depends on.
        return unsigned.copy(
            ownerSignature = BinaryData.of(
                ownerSigningKey.sign(
                    selfStoredBlobSigningPayload(unsigned).toByteArray().asUByteArray()
                )
            ),
        )
    }

    fun signHead(
        ownerSigningKey: SigningSecretKey,
        slotId: BinaryData,
        latestSeq: Long,
        latestBlobHash: BinaryData?,
        updatedAtMs: Long,
        state: SelfStoredHeadState = SelfStoredHeadState.ACTIVE,
    ): SelfStoredHead {
        // Follows the same pattern as signBlob: build the head unsigned, then sign the payload,
        // which leaves out ownerSignature.
        val unsigned = SelfStoredHead(
            ownerPrincipalId = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes)),
            slotId = slotId,
            latestSeq = latestSeq,
            latestBlobHash = latestBlobHash,
            updatedAtMs = updatedAtMs,
            state = state,
            ownerSignature = BinaryData.EMPTY,
        )
        return unsigned.copy(
            ownerSignature = BinaryData.of(
                ownerSigningKey.sign(
                    selfStoredHeadSigningPayload(unsigned).toByteArray().asUByteArray()
                )
            ),
        )
    }

    fun verifyBlob(blob: SelfStoredBlob): Boolean {
        // If the principal id bytes cannot form a verifying key, the result is false instead of an
        // exception.
        val verifyingKey = runCatching {
            VerifyingPublicKey(blob.ownerPrincipalId.value.toByteArray().asUByteArray())
        }.getOrNull() ?: return false
        // The result is false if verify throws for any reason; otherwise it is true.
        return runCatching {
            verifyingKey.verify(
                blob.ownerSignature.toByteArray().asUByteArray(),
                selfStoredBlobSigningPayload(blob).toByteArray().asUByteArray(),
            )
            true
        }.getOrDefault(false)
    }

    fun verifyHead(head: SelfStoredHead): Boolean {
        // Mirrors verifyBlob, but uses the head's signing payload.
        val verifyingKey = runCatching {
            VerifyingPublicKey(head.ownerPrincipalId.value.toByteArray().asUByteArray())
        }.getOrNull() ?: return false
        return runCatching {
            verifyingKey.verify(
                head.ownerSignature.toByteArray().asUByteArray(),
                selfStoredHeadSigningPayload(head).toByteArray().asUByteArray(),
            )
            true
        }.getOrDefault(false)
    }
}
