/*
 * Holds ledger size and optional free disk bytes; construction rejects negatives, while null free
 * space passes.
 */
package net.sylerio.zetr.bus.core

data class StoragePressureSnapshot(
    val ledgerBytes: Long,
    val freeDiskBytes: Long?
) {
    init {
        require(ledgerBytes >= 0) { "ledgerBytes must be >= 0" }
        require(freeDiskBytes == null || freeDiskBytes >= 0) { "freeDiskBytes must be null or >= 0" }
    }
}
