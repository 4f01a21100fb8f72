/*
 * Drives ReliableE2eClientSession over a fake Link whose connection state and publish failure the
 * test sets, with an in-memory queue store behind it. Link records each published payload as text
 * in an unbounded channel, so a test can receive the sends in order. When `failure` is set, Link
 * throws it before recording anything. The session is configured to flush every 100 ms. Each test
 * closes the session in a finally block, so its work cannot outlive the test.
 */
package net.sylerio.zetr.rpc

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientId
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import org.junit.Test

/** The outbound queue of ReliableE2eClientSession over a link whose state and failures the test sets. */
class ReliableE2eClientSessionTest {
    /**
     * Starts DISCONNECTED with no incoming blocks, so the first publishes can only be queued.
     */
    private class Link : ClientSession {
        override val clientId = ClientId(BinaryData.random(32))
        override val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
        override val incoming = emptyFlow<DeliveredClientBlock>()
        /**
         * UNLIMITED capacity means recording a send never suspends publish.
         */
        val sent = Channel<String>(Channel.UNLIMITED)
        var failure: Throwable? = null

        override suspend fun publish(block: ClientBlock): BlockId {
            // The throw comes before the send, so a failed attempt leaves nothing in `sent`.
            failure?.let { throw it }
            sent.send(block.payload.toByteArray().decodeToString())
            return block.blockId
        }

        override suspend fun commit(blockId: BlockId) {}
        override suspend fun close() {}
    }

    private val link = Link()
    private val store = InMemoryE2eOutboundQueueStore()
    /**
     * A 100 ms flush interval keeps the waits short. The 300 ms pause in the first test spans
     * three intervals.
     */
    private val session = ReliableE2eClientSession(link, store, E2eReliableQueueConfig(flushIntervalMs = 100))

    private fun block(text: String) =
        ClientBlock(port = 411u, recipients = listOf(PrincipalId(BinaryData.random(32))), payload = BinaryData.fromUtf8(text))

    /**
     * The finally block closes the session even on assertion failure or timeout.
     */
    private fun test(body: suspend () -> Unit) = runBlocking {
        try {
            withTimeout(10_000) { body() }
        } finally {
            session.close()
        }
    }

    @Test
    fun blocksQueuedWhileDisconnectedGoOutOnceAndInOrderOnReconnect() = test {
        val first = block("one")
        // While disconnected, publish returns the block's own id at once and keeps the block in
        // the store, so queuedCount reaches 2.
        assertEquals(first.blockId, session.publish(first))
        session.publish(block("two"))
        assertEquals(2L, session.queueMetrics().queuedCount)
        // Connecting lets the queue flush, and the test expects "one" before "two".
        link.connectionState.value = ConnectionState.CONNECTED
        assertEquals(listOf("one", "two"), List(2) { link.sent.receive() })
        // Waits until the store is empty, then three more flush intervals. An empty channel
        // afterwards shows each block went out exactly once, matching flushSuccessCount 2.
        while (store.listQueuedOutbound().isNotEmpty()) delay(20)
        delay(300)
        assertTrue(link.sent.tryReceive().isFailure)
        assertEquals(2L, session.queueMetrics().flushSuccessCount)
    }

    @Test
    fun failingBlocksAreQuarantinedAfterTheRetryLimitAndOtherErrorsReachTheCaller() = test {
        link.connectionState.value = ConnectionState.CONNECTED
        // The test expects this failure to be retried and the block to move to quarantine with
        // retryCount 3, leaving the queue empty.
        link.failure = IllegalStateException("failed to publish to all E2E routes")
        session.publish(block("stuck"))
        while (store.listQuarantinedOutbound().isEmpty()) delay(20)
        assertEquals(3, session.listQuarantined().single().retryCount)
        assertTrue(store.listQueuedOutbound().isEmpty())
        // This failure is expected to reach the caller from publish instead of being queued, so
        // queuedCount stays 0.
        link.failure = IllegalArgumentException("missing E2E key material")
        assertFailsWith<IllegalArgumentException> { session.publish(block("refused")) }
        assertEquals(0L, session.queueMetrics().queuedCount)
    }
}
