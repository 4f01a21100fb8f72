/*
 * Serializable message carrying two principals, key ids, a nonce, a timestamp and a signature;
 * unsigned() gives the same content without the signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class E2eRotateConfirm(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,
    val timestampSec: Long,
    val signature: BinaryData,
) {
    /**
     * A field added to this class but not passed on here is silently left out of the unsigned
     * form.
     */
    fun unsigned() = E2eRotateConfirmUnsigned(
        from = from,
        to = to,
        oldKeyId = oldKeyId,
        nonce = nonce,
        candidateKeyId = candidateKeyId,
        timestampSec = timestampSec,
    )
}
