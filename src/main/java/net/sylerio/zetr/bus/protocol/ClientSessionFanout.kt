/*
 * Splits one delegate session's incoming blocks among child sessions that share its publish,
 * commit and connection state. Opening a child registers it and lazily starts a router coroutine.
 * The router collects the delegate's incoming, picks the earliest-registered child whose predicate
 * accepts each block, and queues the block on that child's unbounded channel. Blocks no child
 * accepts are dropped, or committed when commitUnmatched is set. When the delegate stream ends or
 * fails, or close is called, shutdown closes every child channel and cancels the scope.
 */
package net.sylerio.zetr.bus.protocol

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Fans out one real [ClientSession] into multiple logical child
 * sessions. Each incoming block goes to the first child whose predicate
 * matches it, while publishes and commits are routed through the single
 * underlying session.
 */
class ClientSessionFanout(
    private val delegate: ClientSession,
    private val commitUnmatched: Boolean = false,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Mutex()
    private val nextId = AtomicLong(1)
    /**
     * Insertion order matters: when several predicates accept a block, the child opened first
     * wins. Guarded by lock.
     */
    private val children = LinkedHashMap<Long, ChildState>()
    private var closed = false
    // Started by the first open, so blocks that arrive before it wait in the delegate's incoming
    // instead of being dropped as unmatched.
    private val routerJob = scope.launch(start = CoroutineStart.LAZY) { routeIncoming() }

    /**
     * The predicate runs inside the lock on the router coroutine for every block until this child
     * closes.
     */
    suspend fun open(predicate: (DeliveredClientBlock) -> Boolean): ClientSession {
        val child = ChildState(
            id = nextId.getAndIncrement(),
            predicate = predicate,
            incomingChannel = Channel(Channel.UNLIMITED),
        )
        register(child)
        return FanoutChildSession(child)
    }

    suspend fun close() {
        // A failing delegate close is ignored so that shutdown still closes the children and
        // cancels the router.
        runCatching { delegate.close() }
        shutdown()
    }

    private suspend fun register(child: ChildState) {
        lock.withLock {
            // After shutdown no router feeds a child, so its incoming completes at once.
            if (closed) child.incomingChannel.close() else children[child.id] = child
        }
        routerJob.start()
    }

    private suspend fun unregister(id: Long) {
        val removed = lock.withLock { children.remove(id) }
        // Closing the channel ends the child's incoming flow after any blocks already queued are
        // received.
        removed?.incomingChannel?.close()
    }

    private suspend fun routeIncoming() {
        try {
            delegate.incoming.collect { delivered ->
                val port = delivered.block.port
                // ports 411 and 410 get extra routing traces
                val messengerDebug = port == 411.toUShort() || port == 410.toUShort()
                // While the predicates run, register and unregister wait on the same mutex.
                val child = lock.withLock {
                    children.values.firstOrNull { it.predicate(delivered) }
                }
                if (child == null) {
                    if (messengerDebug) {
                        ZetrTrace.log(
                            "fanout",
                            "messenger-unmatched block=${delivered.blockId.toHex().take(8)} port=$port fromPort=${delivered.block.fromPort}",
                        )
                    }
                    // Without commitUnmatched, an unmatched block is neither delivered nor
                    // committed.
                    if (commitUnmatched) {
                        runCatching { delegate.commit(delivered.blockId) }
                            .onFailure {
                                ZetrTrace.log(
                                    "fanout",
                                    "commit-unmatched-failed block=${delivered.blockId.toHex().take(8)} port=$port fromPort=${delivered.block.fromPort} error=${it.message}",
                                )
                            }
                    }
                } else {
                    if (messengerDebug) {
                        ZetrTrace.log(
                            "fanout",
                            "messenger-routed block=${delivered.blockId.toHex().take(8)} port=$port child=${child.id}",
                        )
                    }
                    // The unlimited channel makes send return without waiting. If the child closed
                    // after the lookup, the send fails and the block is dropped uncommitted.
                    runCatching { child.incomingChannel.send(delivered) }
                }
            }
        } catch (t: Throwable) {
            // Children must see their flows end even when the delegate stream fails, so shutdown
            // runs before the error is rethrown.
            shutdown()
            throw t
        }
        shutdown()
    }

    /**
     * Shutdown can run twice, from close and from the router's exit. The second call finds an
     * empty map and repeats harmless cancels.
     */
    private suspend fun shutdown() {
        val snapshot = lock.withLock {
            closed = true
            children.values.toList().also { children.clear() }
        }
        snapshot.forEach { it.incomingChannel.close() }
        routerJob.cancel()
        scope.cancel()
    }

    private data class ChildState(
        val id: Long,
        val predicate: (DeliveredClientBlock) -> Boolean,
        val incomingChannel: Channel<DeliveredClientBlock>,
    )

    private inner class FanoutChildSession(
        val state: ChildState,
    ) : ClientSession {
        override val clientId get() = delegate.clientId
        /**
         * Unlike clientId, which reads the delegate on each access, this value is captured once
         * when the child is created.
         */
        override val connectionState = delegate.connectionState
        override val incoming = state.incomingChannel.receiveAsFlow()

        override suspend fun publish(block: ClientBlock): BlockId = delegate.publish(block)
        override suspend fun commit(blockId: BlockId) {
            delegate.commit(blockId)
        }

        override suspend fun close() {
            // Only this child is detached. The delegate and the other children keep running.
            unregister(state.id)
        }
    }
}
