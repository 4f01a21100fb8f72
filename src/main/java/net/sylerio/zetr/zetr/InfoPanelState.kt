/*
 * Snapshot of an info panel: loading flag, storage usage, admin access and bus snapshot, separate
 * details and admin errors, and when loading finished.
 */
package net.sylerio.zetr.zetr

import kotlin.time.Instant

import net.sylerio.zetr.rpc.AdminAccessView
import net.sylerio.zetr.rpc.SelfStoreUsageGetResult

internal data class InfoPanelState(
    val isLoading: Boolean = true,
    val storageUsage: SelfStoreUsageGetResult? = null,
    val access: AdminAccessView? = null,
    val adminBusSnapshot: AdminBusSnapshot? = null,
    val detailsError: String? = null,
    val adminError: String? = null,
    val loadedAt: Instant? = null,
)
