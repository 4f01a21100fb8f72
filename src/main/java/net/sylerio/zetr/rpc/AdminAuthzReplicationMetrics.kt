/*
 * Holds one serializable snapshot of counters: the last tick's start time, duration and peer
 * count, plus running totals of transfers, outcomes and each rejection reason.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * As a data class, equality and copy cover all fifteen constructor fields, so adding one changes
 * both.
 */
@Serializable
data class AdminAuthzReplicationMetrics(
    val lastTickStartedAtMs: Long,
    val lastTickDurationMs: Long,
    @Unsigned
    val lastTickPeers: Int,
    val totalPushed: Long,
    val totalPulled: Long,
    val totalInserted: Long,
    val totalUpdated: Long,
    val totalIgnored: Long,
    val totalConflicts: Long,
    val totalRejectedPrincipalMismatch: Long,
    val totalRejectedUntrustedIssuer: Long,
    val totalRejectedInvalidSignature: Long,
    val totalRejectedNotYetValid: Long,
    val totalRejectedExpired: Long,
    val revocationPriorityTriggers: Long,
)
