package net.sylerio.zetr.bus.ledger

import kotlinx.serialization.Serializable

/**
 * Position pointer inside ledger storage.
 */
@Serializable
data class LedgerRecordPointer(
    val segmentId: Long = 0,
    val offset: Long
)
