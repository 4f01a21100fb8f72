/*
 * Serializable record pairing a queued ClientBlock with its enqueue time and its retry and failure
 * bookkeeping.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.ClientBlock

/**
 * The failure fields default to null and retryCount to zero, so a new record needs only block and
 * enqueuedAtMs.
 */
@Serializable
internal data class E2eQueuedOutboundRecord(
    val block: ClientBlock,
    val enqueuedAtMs: Long,
    @Unsigned val retryCount: Int = 0,
    val lastFailureAtMs: Long? = null,
    val lastFailureReason: String? = null,
)
