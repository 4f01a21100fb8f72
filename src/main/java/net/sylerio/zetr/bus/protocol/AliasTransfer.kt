package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Signed transfer record for alias ownership changes.
 */
@Serializable
data class AliasTransfer(
    @Unsigned
    val version: Int = 1,
    val aliasKey: BinaryData,
    val fromOwnerPrincipalId: PrincipalId,
    val toOwnerPrincipalId: PrincipalId,
    val nonce: BinaryData,
    val createdAtMs: Long,
    val fromOwnerSignature: BinaryData,
)
