/*
 * Carries a rights tier, an expiry in seconds, an optional binary payload and a usage mode as one
 * serializable request.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * An omitted payload becomes null, and an omitted usage becomes ONE_TIME.
 */
@Serializable
data class AdminAccessInviteCreateRequest(
    val tier: RightsTier,
    val expiresAtSec: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData? = null,
    val usage: AdminAccessInviteUsage = AdminAccessInviteUsage.ONE_TIME,
)
