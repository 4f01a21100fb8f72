/*
 * Defines a serializable record that pairs a principal with its rights tier, plus optional change
 * and issuance details.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Only principalId and tier are required; fields missing from decoded input take their defaults,
 * so they become null, and implicit becomes false.
 */
@Serializable
data class AdminAccessView(
    val principalId: PrincipalId,
    val tier: RightsTier,
    val changedBy: PrincipalId? = null,
    val issuerId: PrincipalId? = null,
    val issuedAtSec: Long? = null,
    val version: Long? = null,
    val implicit: Boolean = false,
)
