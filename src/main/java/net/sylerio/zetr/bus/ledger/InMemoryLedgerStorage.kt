/*
 * Keeps ledger blocks, producer-sequence lookups and checkpoints in process memory only. Every
 * operation other than start throws LedgerNotStartedException until start runs, and close clears
 * the flag so start can be called again. Each appended record goes into both a per-channel list
 * and a map keyed by channel, producer and sequence.
 */
package net.sylerio.zetr.bus.ledger

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ChannelId
import net.sylerio.zetr.bus.protocol.ProducerId

class InMemoryLedgerStorage : LedgerStorage {
    private var started = false
    private var nextOffset: Long = 0L
    private val byChannel = mutableMapOf<ChannelId, MutableList<LedgerBlockRecord>>()
    /**
     * A repeated channel, producer and sequence triple replaces the earlier entry here, while
     * byChannel keeps both records.
     */
    private val byProducerSeq = mutableMapOf<Triple<ChannelId, ProducerId, Long>, LedgerBlockRecord>()
    private val checkpoints = mutableMapOf<String, BinaryData>()

    override suspend fun start() {
        if (started) throw LedgerAlreadyStartedException("in-memory ledger already started")
        started = true
    }

    override suspend fun appendBlock(record: LedgerBlockRecord): LedgerRecordPointer {
        ensureStarted()
        byChannel.getOrPut(record.channelId) { mutableListOf() }.add(record)
        byProducerSeq[Triple(record.channelId, record.producerId, record.producerSeq)] = record
        // Offsets come from one counter shared by all channels, so the first append returns 0 and
        // the next returns 1.
        return LedgerRecordPointer(offset = nextOffset++)
    }

    override suspend fun findByProducerSeq(
        channelId: ChannelId,
        producerId: ProducerId,
        producerSeq: Long,
    ): LedgerBlockRecord? {
        ensureStarted()
        return byProducerSeq[Triple(channelId, producerId, producerSeq)]
    }

    override suspend fun listByChannel(channelId: ChannelId, limit: Int): List<LedgerBlockRecord> {
        ensureStarted()
        require(limit > 0) { "limit must be > 0" }
        // Records come back oldest first in append order; an unknown channel yields an empty list.
        return byChannel[channelId].orEmpty().take(limit)
    }

    override suspend fun listAllBlocks(limit: Int): List<LedgerBlockRecord> {
        ensureStarted()
        require(limit > 0) { "limit must be > 0" }
        // The sort is stable, so records with equal createdAtMs keep channel-insertion order and
        // then append order.
        return byChannel.values.flatten().sortedBy { it.createdAtMs }.take(limit)
    }

    override suspend fun writeCheckpoint(key: String, value: BinaryData) {
        ensureStarted()
        checkpoints[key] = value
    }

    override suspend fun readCheckpoint(key: String): BinaryData? {
        ensureStarted()
        return checkpoints[key]
    }

    override suspend fun flush() {
        ensureStarted()
    }

    override suspend fun compactOnce(): Boolean {
        ensureStarted()
        return false
    }

    override suspend fun close() {
        ensureStarted()
        started = false
    }

    private fun ensureStarted() {
        if (!started) throw LedgerNotStartedException("ledger is not started")
    }
}
