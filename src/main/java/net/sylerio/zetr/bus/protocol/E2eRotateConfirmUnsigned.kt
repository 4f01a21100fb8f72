package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Unsigned payload of a key-rotation confirmation.
 */
@Serializable
data class E2eRotateConfirmUnsigned(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,
    val timestampSec: Long,
)
