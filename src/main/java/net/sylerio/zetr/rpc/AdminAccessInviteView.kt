/*
 * Holds a serializable, immutable snapshot of an admin access invite: its rights tier, creator,
 * validity window, usage mode and redemption state.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Timestamps are Long seconds, and the used and revoked fields default to null, so a view can be
 * built without them.
 */
@Serializable
data class AdminAccessInviteView(
    val codeFingerprint: String,
    val tier: RightsTier,
    val createdBy: PrincipalId,
    val createdAtSec: Long,
    val expiresAtSec: Long,
    val usage: AdminAccessInviteUsage,
    val payloadPresent: Boolean,
    val active: Boolean,
    val redemptionCount: Long,
    val usedBy: PrincipalId? = null,
    val usedAtSec: Long? = null,
    val revokedBy: PrincipalId? = null,
    val revokedAtSec: Long? = null,
)
