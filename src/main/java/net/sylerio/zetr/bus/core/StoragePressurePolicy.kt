/*
 * Holds serializable limits on ledger size and free disk space, plus the modes for degraded and
 * critical pressure, and rejects inconsistent settings when it is constructed.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
data class StoragePressurePolicy(
    val maxLedgerBytes: Long,
    val minFreeDiskBytes: Long,
    val degradedLedgerUsageRatio: Double = 0.9,
    val recoverLedgerUsageRatio: Double = 0.8,
    val degradedFreeDiskFactor: Double = 2.0,
    val recoverFreeDiskFactor: Double = 3.0,
    val degradedMode: DegradedMode = DegradedMode.REJECT_EPHEMERAL_FIRST,
    val criticalMode: CriticalMode = CriticalMode.REJECT_ALL_NEW,
) {
    /**
     * Any failed check throws IllegalArgumentException, so no instance can hold an invalid
     * combination.
     */
    init {
        require(maxLedgerBytes > 0) { "maxLedgerBytes must be > 0" }
        require(minFreeDiskBytes >= 0) { "minFreeDiskBytes must be >= 0" }
        require(degradedLedgerUsageRatio in 0.0..1.0) { "degradedLedgerUsageRatio must be in [0, 1]" }
        require(recoverLedgerUsageRatio in 0.0..1.0) { "recoverLedgerUsageRatio must be in [0, 1]" }
        // The recover ratio may equal the degraded ratio but not exceed it; the defaults of 0.8
        // and 0.9 pass.
        require(recoverLedgerUsageRatio <= degradedLedgerUsageRatio) {
            "recoverLedgerUsageRatio must be <= degradedLedgerUsageRatio"
        }
        require(degradedFreeDiskFactor >= 1.0) { "degradedFreeDiskFactor must be >= 1" }
        // Both factors are at least 1, and the recover factor cannot be below the degraded one;
        // the defaults of 3.0 and 2.0 pass.
        require(recoverFreeDiskFactor >= degradedFreeDiskFactor) {
            "recoverFreeDiskFactor must be >= degradedFreeDiskFactor"
        }
    }
}
