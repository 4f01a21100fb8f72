/*
 * Serializable queue settings whose defaults are enabled, a 1000 ms flush interval, batch 64 and
 * retry count 3.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class E2eReliableQueueConfig(
    val enabled: Boolean = true,
    val flushIntervalMs: Long = 1_000,
    @Unsigned val maxFlushBatch: Int = 64,
    @Unsigned val maxRetryCount: Int = 3,
)
