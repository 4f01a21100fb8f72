/*
 * Holds the outcome of creating an admin access invite as a kotlinx-serializable value.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * payload defaults to null and is encoded via BinaryDataSerializer; usage defaults to ONE_TIME
 * when omitted.
 */
@Serializable
data class AdminAccessInviteCreateResult(
    val code: String,
    val codeFingerprint: String,
    val tier: RightsTier,
    val expiresAtSec: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData? = null,
    val usage: AdminAccessInviteUsage = AdminAccessInviteUsage.ONE_TIME,
)
