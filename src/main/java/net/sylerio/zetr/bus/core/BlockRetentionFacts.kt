package net.sylerio.zetr.bus.core

/**
 * Facts used for block retention decisions.
 */
data class BlockRetentionFacts(
    val createdAtMs: Long,
    val nowMs: Long,
    val propagationComplete: Boolean = false,
    val allLogicalRecipientsAcked: Boolean = false,
    val durableAckedAtMs: Long? = null,
    val manualDeleteRequested: Boolean = false,
)
