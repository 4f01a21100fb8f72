package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Unsigned payload of a rotation handshake acknowledgement.
 *
 * @property from  ID of the device publishing this ack (the responder).
 * @property to    ID of the device being addressed (the initiator).
 * @property oldKeyId The key id both parties used as old key id in their ECDH.
 * @property initEphemeralPublic The initiator's ephemeral public key.
 * @property ackEphemeralPublic The responder's ephemeral public key in this reply.
 * @property nonce  Nonce of this ack.
 * @property timestampSec Unix timestamp (seconds).
 */
@Serializable
data class E2eRotateAckUnsigned(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,
    val initEphemeralPublic: BinaryData,
    val ackEphemeralPublic: BinaryData,
    val nonce: BinaryData,
    val timestampSec: Long,
)
