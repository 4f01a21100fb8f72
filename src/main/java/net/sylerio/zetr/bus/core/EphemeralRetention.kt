/*
 * Serializable retention settings where only ttlMs is required; minHoldMs defaults to zero and
 * early deletion to true.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
data class EphemeralRetention(
    val ttlMs: Long,
    val minHoldMs: Long = 0L,
    val allowEarlyDeleteOnPropagationComplete: Boolean = true,
)
