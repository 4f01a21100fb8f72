/*
 * Produces and checks owner-signed prekey bundles. signBundle takes the owner id from the public
 * half of the signing key, signs a draft bundle's payload and returns a copy carrying that
 * signature. verifyBundle reads the key back out of the owner id, so a bundle is checked only
 * against the key its own id names.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey

object E2ePrekeyCrypto {
    fun signBundle(
        ownerSigningKey: SigningSecretKey,
        routingPrincipalId: PrincipalId? = null,
        signedPrekeyId: BinaryData,
        signedPrekeyPublic: BinaryData,
        updatedAtMs: Long,
        expiresAtMs: Long? = null,
    ): E2ePrekeyBundle {
        // The owner id is the raw verifying key bytes, which verifyBundle relies on to rebuild the
        // key.
        val ownerPrincipalId = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes))
        // The payload is computed over a bundle with an empty signature, then the signature is filled in.
        val draft = E2ePrekeyBundle(
            ownerPrincipalId = ownerPrincipalId,
            routingPrincipalId = routingPrincipalId,
            signedPrekeyId = signedPrekeyId,
            signedPrekeyPublic = signedPrekeyPublic,
            updatedAtMs = updatedAtMs,
            expiresAtMs = expiresAtMs,
            ownerSignature = BinaryData.EMPTY,
        )
        return draft.copy(
            ownerSignature = BinaryData.of(
                ownerSigningKey.sign(e2ePrekeyBundleSigningPayload(draft).toByteArray().asUByteArray())
            ),
        )
    }

    fun verifyBundle(bundle: E2ePrekeyBundle): Boolean {
        // An owner id that is not valid key bytes yields false instead of throwing.
        val verifyingKey = runCatching {
            VerifyingPublicKey(bundle.ownerPrincipalId.value.toByteArray().asUByteArray())
        }.getOrNull() ?: return false
        // Any exception while building the payload or verifying also counts as a failed check.
        return runCatching {
            val message = e2ePrekeyBundleSigningPayload(bundle).toByteArray().asUByteArray()
            verifyingKey.verify(bundle.ownerSignature.toByteArray().asUByteArray(), message)
        }.getOrDefault(false)
    }
}
