/*
 * Carries vault replication metrics: the last tick's start time, duration and peer count, plus
 * running totals of blobs and aliases pulled and accepted.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class AdminVaultReplicationMetrics(
    val lastTickStartedAtMs: Long,
    val lastTickDurationMs: Long,
    @Unsigned val lastTickPeers: Int,
    val totalBlobsPulled: Long,
    val totalAliasesPulled: Long,
    val totalBlobsAccepted: Long,
    val totalAliasesAccepted: Long,
)
