package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * E2E rotation step 1: the initiating side starts a fresh handshake for its
 * rotated identity and authenticates the proposed switch with a detached
 * [signature] over the [unsigned] form of this message.
 */
@Serializable
data class E2eRotateInit(
    /** Initiator's principal. */
    val from: PrincipalId,
    val to: PrincipalId,
    /** Identifies the initiator's old key. */
    val oldKeyId: BinaryData,
    /** Initiator's ephemeral public key for the new handshake. */
    val initEphemeralPublic: BinaryData,
    val nonce: BinaryData,
    val timestampSec: Long,
    /** Signature over [E2eRotateInitUnsigned]. */
    val signature: BinaryData,
) {
    /**
     * Copies every field except signature, giving the exact form the signature covers; a field
     * added here but not to E2eRotateInitUnsigned stays outside what the signature authenticates.
     */
    fun unsigned(): E2eRotateInitUnsigned = E2eRotateInitUnsigned(
        from = from,
        to = to,
        oldKeyId = oldKeyId,
        initEphemeralPublic = initEphemeralPublic,
        nonce = nonce,
        timestampSec = timestampSec,
    )
}
