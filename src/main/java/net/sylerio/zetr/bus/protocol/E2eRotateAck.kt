/*
 * Defines the serializable acknowledgement message of a key rotation handshake, whose binary
 * fields all go through BinaryDataSerializer, together with a projection of the message that drops
 * its signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Acknowledgement of a key rotation handshake, carrying the acknowledging
 * side's ephemeral public key along with the initiator's one.
 */
@Serializable
data class E2eRotateAck(
    val from: PrincipalId,
    val to: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class)
    val oldKeyId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val initEphemeralPublic: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val ackEphemeralPublic: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val nonce: BinaryData,
    val timestampSec: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val signature: BinaryData,
) {
    /**
     * Copies every field except signature into E2eRotateAckUnsigned by name, so a field added to
     * this class must also be added here, or the unsigned form will leave it out.
     */
    fun unsigned(): E2eRotateAckUnsigned = E2eRotateAckUnsigned(
        from = from,
        to = to,
        oldKeyId = oldKeyId,
        initEphemeralPublic = initEphemeralPublic,
        ackEphemeralPublic = ackEphemeralPublic,
        nonce = nonce,
        timestampSec = timestampSec,
    )
}
