/*
 * Classifies each arrival of a producer sequence number and payload hash as new, duplicate,
 * conflicting or stale. It keeps, for each channel-and-producer pair, the recent hashes by
 * sequence plus the highest sequence seen. A known sequence is judged by its hash alone, and an
 * unknown one below the high watermark is stale. Every other sequence is recorded, and then the
 * oldest entries are trimmed down to recentEntriesLimit.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Producer-local sequence validator.
 */
class SequenceValidator(
    private val recentEntriesLimit: Int = 2048,
) {
    private val stateByProducerKey = mutableMapOf<String, ProducerSequenceState>()

    fun validateAndRecord(
        channelId: String,
        producerId: BinaryData,
        producerSeq: Long,
        payloadHash: BinaryData,
    ): SequenceValidationResult {
        require(producerSeq >= 0L) { "producerSeq must be >= 0" }
        val key = "$channelId::$producerId"
        val state = stateByProducerKey.getOrPut(key) { ProducerSequenceState() }

        val prior = state.seenHashesBySeq[producerSeq]
        if (prior != null) {
            return if (prior == payloadHash) {
                SequenceValidationResult.ACCEPTED_DUPLICATE
            } else {
                SequenceValidationResult.REJECTED_CONFLICT
            }
        }

        // For example, with a watermark of 10, an unseen seq 7 is stale, while an unseen seq 10 or
        // 12 is new.
        if (producerSeq < state.highWatermark) {
            return SequenceValidationResult.REJECTED_STALE
        }

        state.seenHashesBySeq[producerSeq] = payloadHash
        if (producerSeq > state.highWatermark) {
            state.highWatermark = producerSeq
        }

        compact(state)
        return SequenceValidationResult.ACCEPTED_NEW
    }

    private fun compact(state: ProducerSequenceState) {
        while (state.seenHashesBySeq.size > recentEntriesLimit) {
            // The default map keeps insertion order, so this removes the earliest recorded
            // sequence.
            val oldest = state.seenHashesBySeq.keys.first()
            state.seenHashesBySeq.remove(oldest)
        }
    }
}
