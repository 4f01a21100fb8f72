/*
 * Serializable record of one access entry, with its principal, entitlement record, rights tier,
 * version, changer, issuer and issue time.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Renaming any property here also renames its serialized field.
 */
@Serializable
data class AdminAccessHistoryItem(
    val principalId: PrincipalId,
    val recordId: EntitlementId,
    val tier: RightsTier,
    val version: Long,
    val changedBy: PrincipalId,
    val issuerId: PrincipalId,
    val issuedAtSec: Long,
)
