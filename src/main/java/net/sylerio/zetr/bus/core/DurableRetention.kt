/*
 * Serializable durable-retention limits, where the acknowledgement grace defaults to zero when
 * omitted.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
data class DurableRetention(
    val maxRetentionMs: Long,
    val ackGraceMs: Long = 0,
)
