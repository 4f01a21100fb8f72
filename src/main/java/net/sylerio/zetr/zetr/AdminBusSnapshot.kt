/*
 * Bundles admin metrics, membership and several service statistics results into one value, so they
 * can be handed around together.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.SelfStoreServiceStats
import net.sylerio.zetr.bus.protocol.VaultServiceStats
import net.sylerio.zetr.rpc.AdminMembershipGetResult
import net.sylerio.zetr.rpc.AdminMetricsSnapshotResult
import net.sylerio.zetr.rpc.E2ePrekeyStatsResult

/**
 * Being a data class, two snapshots compare equal field by field, and copy can replace single
 * results.
 */
internal data class AdminBusSnapshot(
    val metrics: AdminMetricsSnapshotResult,
    val membership: AdminMembershipGetResult,
    val selfStoreStats: SelfStoreServiceStats,
    val vaultStats: VaultServiceStats,
    val e2ePrekeyStats: E2ePrekeyStatsResult,
)
