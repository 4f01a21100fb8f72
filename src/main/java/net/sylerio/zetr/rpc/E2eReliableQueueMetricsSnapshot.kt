/*
 * Serializable read-only record of five Long queue counters and an optional last failure reason
 * that defaults to null.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class E2eReliableQueueMetricsSnapshot(
    val queuedCount: Long,
    val quarantinedCount: Long,
    val flushSuccessCount: Long,
    val flushFailureCount: Long,
    val droppedCount: Long,
    val lastFailureReason: String? = null,
)
