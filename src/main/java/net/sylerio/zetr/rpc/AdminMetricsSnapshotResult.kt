/*
 * Groups one snapshot of admin metrics by subsystem into a single result that
 * kotlinx.serialization can encode.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminMetricsSnapshotResult(
    val timeSec: Long,
    val authzReplication: AdminAuthzReplicationMetrics,
    val vaultReplication: AdminVaultReplicationMetrics,
    val selfStoreReplication: AdminSelfStoreReplicationMetrics,
    val authorization: AdminAuthorizationMetrics,
    val runtime: AdminRuntimeMetrics,
    val transport: AdminTransportMetrics,
)
