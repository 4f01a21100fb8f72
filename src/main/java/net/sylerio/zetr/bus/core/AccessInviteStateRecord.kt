/*
 * Holds the stored state of one access invite as a serializable record: its tier, creator and time
 * window, its usage mode and redemption or revocation details, and its version, issuer, last
 * changer and signature. Construction rejects negative times, counters and versions, and any
 * expiry earlier than creation.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.AdminAccessInviteUsage

/**
 * Defaults describe a fresh invite: schema version 1, ONE_TIME usage, zero redemptions, and no
 * payload, use or revocation set.
 */
@Serializable
data class AccessInviteStateRecord(
    @Unsigned
    val schemaVersion: Int = 1,
    @Serializable(with = BinaryDataSerializer::class)
    val codeHash: BinaryData,
    val tier: RightsTier,
    val createdBy: PrincipalId,
    val createdAtSec: Long,
    val expiresAtSec: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData? = null,
    val usage: AdminAccessInviteUsage = AdminAccessInviteUsage.ONE_TIME,
    val redemptionCount: Long = 0,
    val usedBy: PrincipalId? = null,
    val usedAtSec: Long? = null,
    val revokedBy: PrincipalId? = null,
    val revokedAtSec: Long? = null,
    val version: Long,
    val issuerId: PrincipalId,
    val changedBy: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class)
    val signature: BinaryData,
) {
    /**
     * These checks run on every construction, including deserialization and copy(); a failing one
     * throws IllegalArgumentException with its message.
     */
    init {
        require(createdAtSec >= 0) { "createdAtSec must be >= 0" }
        require(expiresAtSec >= 0) { "expiresAtSec must be >= 0" }
        // Equal times pass. For example, createdAtSec 100 with expiresAtSec 100 is accepted, while
        // expiresAtSec 99 is rejected.
        require(expiresAtSec >= createdAtSec) { "expiresAtSec must be >= createdAtSec" }
        require(redemptionCount >= 0) { "redemptionCount must be >= 0" }
        require(version >= 0) { "version must be >= 0" }
    }
}
