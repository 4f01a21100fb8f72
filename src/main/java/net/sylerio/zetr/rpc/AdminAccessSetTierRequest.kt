package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Sets the rights tier of `principalId` to `tier`.
 */
@Serializable
data class AdminAccessSetTierRequest(
    val principalId: PrincipalId,
    val tier: RightsTier,
)
