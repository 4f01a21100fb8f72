/*
 * Reports one principal's rights-tier change: tier before and after, a changed flag, and an
 * optional version and invite payload.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Both nullable fields default to null, so decoding accepts input that omits them.
 */
@Serializable
data class AdminAccessMutationResult(
    val principalId: PrincipalId,
    val previousTier: RightsTier,
    val currentTier: RightsTier,
    val changed: Boolean,
    val version: Long? = null,
    @Serializable(with = BinaryDataSerializer::class)
    val invitePayload: BinaryData? = null,
)
