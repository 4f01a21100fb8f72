/*
 * Mutable per-producer record of a high watermark starting at -1, plus hashes keyed by sequence in
 * insertion order.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData

internal data class ProducerSequenceState(
    var highWatermark: Long = -1L,
    val seenHashesBySeq: MutableMap<Long, BinaryData> = linkedMapOf(),
)
