/*
 * Defines the suspending storage contract for ledger blocks: lifecycle calls, appending a
 * LedgerBlockRecord in exchange for a LedgerRecordPointer, lookups by producer sequence or by
 * channel, and binary checkpoints under string keys.
 */
package net.sylerio.zetr.bus.ledger

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ChannelId
import net.sylerio.zetr.bus.protocol.ProducerId

interface LedgerStorage {
    suspend fun start()
    suspend fun close()
    suspend fun flush()

    /**
     * The returned pointer gives the segment and offset of the stored block.
     */
    suspend fun appendBlock(record: LedgerBlockRecord): LedgerRecordPointer

    /**
     * A null result means no block matched this channel, producer and sequence.
     */
    suspend fun findByProducerSeq(
        channelId: ChannelId,
        producerId: ProducerId,
        producerSeq: Long
    ): LedgerBlockRecord?

    suspend fun listByChannel(
        channelId: ChannelId,
        limit: Int = Int.MAX_VALUE
    ): List<LedgerBlockRecord>

    suspend fun listAllBlocks(limit: Int = Int.MAX_VALUE): List<LedgerBlockRecord>

    suspend fun writeCheckpoint(key: String, value: BinaryData)
    suspend fun readCheckpoint(key: String): BinaryData?

    suspend fun compactOnce(): Boolean
}
