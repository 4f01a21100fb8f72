package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Unsigned payload that starts an end-to-end key rotation from [from] to [to].
 *
 * [oldKeyId] identifies the key being replaced, [initEphemeralPublic] is the
 * initiator's fresh ephemeral public key, and [nonce] with [timestampSec]
 * make each request unique.
 */
@Serializable
data class E2eRotateInitUnsigned(
    val from: PrincipalId,
    val to: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class)
    val oldKeyId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val initEphemeralPublic: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val nonce: BinaryData,
    val timestampSec: Long
)
