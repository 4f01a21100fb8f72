/*
 * Wraps a ClientSession so that blocks published while disconnected, or whose publish fails in
 * ways judged transient, are kept in a persistent outbound queue and replayed later. A timed loop
 * and a connection-state collector both drain that queue through flushPending, and flushLock lets
 * only one flush run at a time. The in-memory maps mirror the queue store, are filled once by
 * ensureLoaded, and are guarded by lock. A block that keeps failing moves to a quarantine map and
 * store, and the counters feed queueMetrics.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.ConnectionUnavailableException
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

class ReliableE2eClientSession(
    private val delegate: ClientSession,
    private val queueStore: E2eOutboundQueueStore,
    private val config: E2eReliableQueueConfig = E2eReliableQueueConfig(),
) : ClientSession, E2eReliableSessionDiagnostics {
    /**
     * SupervisorJob means a failure in one launched loop does not cancel the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards the maps and counters. Store calls run outside it, except while ensureLoaded fills
     * the maps.
     */
    private val lock = Mutex()
    private val flushLock = Mutex()

    private var loaded = false
    /**
     * Insertion order makes firstOrNull in a flush pick the oldest block. Re-putting a retried
     * block keeps its place, so a failing head block blocks later ones until it succeeds or is
     * quarantined.
     */
    private val pendingById = linkedMapOf<BlockId, E2eQueuedOutboundBlock>()
    private val quarantinedById = linkedMapOf<BlockId, E2eQueuedOutboundBlock>()
    private var flushSuccessCount = 0L
    private var flushFailureCount = 0L
    private var droppedCount = 0L
    private var lastFailureReason: String? = null

    private var loopJob: Job? = null
    private var stateJob: Job? = null

    init {
        if (config.enabled) {
            loopJob =
                scope.launch {
                    while (isActive) {
                        flushPending()
                        // The delay never drops below 100 ms, so a configured 0 waits 100 ms
                        // between flushes.
                        delay(config.flushIntervalMs.coerceAtLeast(100L))
                    }
                }
            stateJob =
                scope.launch {
                    // collectLatest cancels a running flush when a newer state arrives, which is
                    // why the flush checks ensureActive after a failed publish.
                    connectionState.collectLatest { state ->
                        if (state == ConnectionState.CONNECTED) {
                            flushPending()
                        }
                    }
                }
        }
    }

    override val clientId get() = delegate.clientId
    override val connectionState get() = delegate.connectionState
    override val incoming get() = delegate.incoming

    /**
     * A queued block still returns its id, so callers cannot tell a queued block from a delivered
     * one.
     */
    override suspend fun publish(block: ClientBlock): BlockId {
        if (!config.enabled) {
            return delegate.publish(block)
        }

        ensureLoaded()
        if (connectionState.value != ConnectionState.CONNECTED) {
            enqueue(block)
            return block.blockId
        }

        // Errors that shouldQueueOnFailure judges transient are queued instead of thrown. All
        // other errors reach the caller.
        return runCatching { delegate.publish(block) }
            .getOrElse { error ->
                if (!shouldQueueOnFailure(error)) {
                    throw error
                }
                enqueue(block)
                block.blockId
            }
    }

    override suspend fun commit(blockId: BlockId) {
        delegate.commit(blockId)
    }

    /**
     * Each cancel is wrapped so that a failure there cannot skip delegate.close.
     */
    override suspend fun close() {
        runCatching { loopJob?.cancel() }
        runCatching { stateJob?.cancel() }
        runCatching { scope.cancel() }
        delegate.close()
    }

    override suspend fun queueMetrics(): E2eReliableQueueMetricsSnapshot {
        ensureLoaded()
        return lock.withLock {
            E2eReliableQueueMetricsSnapshot(
                queuedCount = pendingById.size.toLong(),
                quarantinedCount = quarantinedById.size.toLong(),
                flushSuccessCount = flushSuccessCount,
                flushFailureCount = flushFailureCount,
                droppedCount = droppedCount,
                lastFailureReason = lastFailureReason,
            )
        }
    }

    override suspend fun listQuarantined(): List<E2eQueuedOutboundBlock> {
        ensureLoaded()
        return lock.withLock { quarantinedById.values.sortedBy { it.enqueuedAtMs } }
    }

    /**
     * The unlocked check is a fast path, and the recheck under lock stops two callers from both
     * loading. If the store throws, loaded stays false and the next call tries again.
     */
    private suspend fun ensureLoaded() {
        if (loaded) return
        lock.withLock {
            if (loaded) return
            queueStore.listQueuedOutbound().sortedBy { it.enqueuedAtMs }.forEach { queued ->
                pendingById[queued.blockId] = queued
            }
            queueStore.listQuarantinedOutbound().sortedBy { it.enqueuedAtMs }.forEach { queued ->
                quarantinedById[queued.blockId] = queued
            }
            loaded = true
        }
    }

    /**
     * A blockId that is already pending is ignored: the earlier entry and timestamp stay, and
     * nothing is written to the store. The map is updated before the store.
     */
    private suspend fun enqueue(block: ClientBlock) {
        val queued =
            E2eQueuedOutboundBlock(
                block = block,
                enqueuedAtMs = Clock.System.now().toEpochMilliseconds(),
            )
        lock.withLock {
            if (pendingById.containsKey(queued.blockId)) return
            pendingById[queued.blockId] = queued
        }
        queueStore.putQueuedOutbound(queued)
    }

    // The loop and the reconnect collector both flush; one at a time, so no block goes out twice.
    private suspend fun flushPending() = flushLock.withLock { flushPendingLocked() }

    private suspend fun flushPendingLocked() {
        if (!config.enabled) return
        if (connectionState.value != ConnectionState.CONNECTED) return
        // A load error is rethrown only if it is not ConnectionUnavailableException and the
        // session is still connected. Otherwise its message is recorded and this flush is skipped.
        runCatching { ensureLoaded() }
            .onFailure { error ->
                if (error !is ConnectionUnavailableException && connectionState.value == ConnectionState.CONNECTED) {
                    throw error
                }
                lock.withLock { lastFailureReason = error.message }
                return
            }

        // A configured 0 still sends one block. A bare return ends the whole flush, while
        // return@repeat moves on to the next block.
        val maxBatch = config.maxFlushBatch.coerceAtLeast(1)
        repeat(maxBatch) {
            val next =
                lock.withLock { pendingById.values.firstOrNull() }
                    ?: return

            val publishResult = runCatching { delegate.publish(next.block) }
            if (publishResult.isSuccess) {
                lock.withLock { pendingById.remove(next.blockId) }
                queueStore.removeQueuedOutbound(next.blockId)
                lock.withLock { flushSuccessCount++ }
                return@repeat
            }

            val error = publishResult.exceptionOrNull()
            // A flush cancelled mid-publish (a new connection state, close) is no publish failure.
            currentCoroutineContext().ensureActive()
            // A connection-level failure leaves the block as it was, with no retry counted, so it
            // is tried again on the next flush.
            if (error is ConnectionUnavailableException || connectionState.value != ConnectionState.CONNECTED) {
                return
            }

            val now = Clock.System.now().toEpochMilliseconds()
            val retried =
                next.copy(
                    retryCount = next.retryCount + 1,
                    lastFailureAtMs = now,
                    lastFailureReason = error?.message,
                )

            // With maxRetryCount 3, failures 1 and 2 keep the block pending and the third
            // quarantines it. A configured 0 becomes 1, so the first counted failure quarantines.
            if (retried.retryCount < config.maxRetryCount.coerceAtLeast(1)) {
                lock.withLock {
                    pendingById[retried.blockId] = retried
                    flushFailureCount++
                    lastFailureReason = retried.lastFailureReason
                }
                queueStore.putQueuedOutbound(retried)
                // Ending the flush here leaves the failed block at the head of the queue for the
                // next interval.
                return
            }

            // A quarantined block counts as both a flush failure and a drop. It is removed from
            // the queue store before it is written to quarantine.
            lock.withLock {
                pendingById.remove(next.blockId)
                quarantinedById[next.blockId] = retried
                flushFailureCount++
                droppedCount++
                lastFailureReason = retried.lastFailureReason
            }
            queueStore.removeQueuedOutbound(next.blockId)
            queueStore.putQuarantinedOutbound(retried)
        }
    }

    /**
     * An error counts as transient if it is a connection error, if the session is not connected,
     * or if its message contains one of three phrases, ignoring case. A null message becomes empty
     * and matches none of them.
     */
    private fun shouldQueueOnFailure(error: Throwable): Boolean {
        if (error is ConnectionUnavailableException) return true
        if (connectionState.value != ConnectionState.CONNECTED) return true
        val message = error.message.orEmpty()
        return message.contains("failed to publish", ignoreCase = true) ||
            message.contains("claim is expired", ignoreCase = true) ||
            message.contains("claim is released", ignoreCase = true)
    }
}
