/*
 * Tests InMemoryLedgerStorage. Appends get offsets from 0 in call order, and the tests cover
 * lookups by channel and by producer sequence, the listing of all blocks, and named checkpoints.
 * The ledger refuses use before start, a second start, and use after close.
 */
package net.sylerio.zetr.bus

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import net.sylerio.zetr.bus.ledger.InMemoryLedgerStorage
import net.sylerio.zetr.bus.ledger.LedgerAlreadyStartedException
import net.sylerio.zetr.bus.ledger.LedgerBlockRecord
import net.sylerio.zetr.bus.ledger.LedgerNotStartedException
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ChannelId
import net.sylerio.zetr.bus.protocol.ProducerId

class LedgerTest {
    private val producer = ProducerId(BinaryData.random(8))

    /**
     * Every record shares one producer, so lookups by producer sequence differ only by channel and
     * seq; ids and payloads are random.
     */
    private fun record(channel: String, seq: Long, at: Long) = LedgerBlockRecord(BlockId(BinaryData.random(8)), ChannelId(channel),
        producer, seq, BinaryData.random(4), payloadHash = BinaryData.random(4), payload = BinaryData.random(4), createdAtMs = at)

    @Test
    fun appendsAndReadsBack() = runBlocking {
        val ledger = InMemoryLedgerStorage()
        ledger.start()
        val (a1, b1, a2) = listOf(record("a", 1, 30), record("b", 1, 10), record("a", 2, 20))
        assertEquals(listOf(0L, 1L, 2L), listOf(a1, b1, a2).map { ledger.appendBlock(it).offset })
        assertEquals(a2, ledger.findByProducerSeq(ChannelId("a"), producer, 2))
        assertNull(ledger.findByProducerSeq(ChannelId("b"), producer, 2))
        assertEquals(listOf(a1, a2), ledger.listByChannel(ChannelId("a")))
        // The expected order b1, a2, a1 follows createdAtMs 10, 20, 30, not the order of appends.
        assertEquals(listOf(b1, a2, a1), ledger.listAllBlocks())
        ledger.writeCheckpoint("cursor", BinaryData.fromUtf8("7"))
        assertEquals(BinaryData.fromUtf8("7"), ledger.readCheckpoint("cursor"))
    }

    @Test
    fun refusesUseBeforeStartAndASecondStart() = runBlocking<Unit> {
        val ledger = InMemoryLedgerStorage()
        assertFailsWith<LedgerNotStartedException> { ledger.appendBlock(record("a", 1, 1)) }
        ledger.start()
        assertFailsWith<LedgerAlreadyStartedException> { ledger.start() }
        ledger.close()
        // After close the ledger counts as not started again, so reads throw
        // LedgerNotStartedException.
        assertFailsWith<LedgerNotStartedException> { ledger.listByChannel(ChannelId("a")) }
    }
}
