package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * One dimension of a cursor: how far the consumer has committed for a single producer, expressed
 * as that producer's seq.
 */
@Serializable
public data class CursorEntry(
    val producerId: ProducerId,
    val seq: Long,
)
