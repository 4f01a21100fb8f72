package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Unsigned part of an e2e rotate commit message.
 */
@Serializable
data class E2eRotateCommitUnsigned(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,

    val initEphemeralPublic: BinaryData,
    val ackEphemeralPublic: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,

    val timestampSec: Long,
)
