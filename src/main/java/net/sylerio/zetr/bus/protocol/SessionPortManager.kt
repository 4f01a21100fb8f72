/*
 * Routes a ClientSession's incoming blocks to per-port channels and hands out ports, either as
 * requested or from an ephemeral range. Open ports live in lowPorts, an array indexed by port
 * number for ports below the ephemeral start, or in highPorts for the rest. All reads and writes
 * of these tables go through one Mutex. A router coroutine starts at construction and collects
 * session.incoming. Each block goes to its port's channel with a commit action that runs once, and
 * blocks for unopened ports are committed directly. shutdown runs once, when the incoming flow
 * ends or fails or when the watcher sees CLOSED; it closes every channel and cancels the scope.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionPortManager(private val session: ClientSession) {
    /**
     * The channel is the buffer the connection reads from, and closePort or shutdown closes it.
     */
    data class PortState(
        val port: UShort,
        val incomingChannel: Channel<PortIncomingBlock>,
    )

    /**
     * Set only by shutdown under the lock; ensureOpen rejects open and allocation once it is true.
     */
    private var closed = false
    private val allocationConfig = ClientPorts.allocationConfig()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Mutex()
    /**
     * Sized to the ephemeral start, so every port below it has its own slot; with a start of
     * 49152, indices run from 0 to 49151.
     */
    private val lowPorts = arrayOfNulls<PortState>(allocationConfig.start.toInt())
    private val highPorts = mutableMapOf<UShort, PortState>()
    /**
     * Epoch milliseconds before which a closed ephemeral port is skipped by allocation.
     */
    private val cooldownUntilByEphemeralPort = mutableMapOf<UShort, Long>()
    private var nextEphemeralCandidate = ClientPorts.initialEphemeralCandidate(allocationConfig)
    private val routerJob = scope.launch {
        routeIncoming()
    }


    /**
     * Each call launches its own watcher, and onClosed runs only after shutdown has returned.
     */
    fun startWatcher(onClosed: suspend () ->Unit) {
        // Not in scope: shutdown cancels scope, also when the incoming flow ends before CLOSED.
        CoroutineScope(Dispatchers.Default).launch {
            session.connectionState.first { it == ConnectionState.CLOSED }
            shutdown()
            onClosed()
        }
    }

    suspend fun open(
        requested: UShort?,
        queueCapacity: Int,
    ): ClientPortConnection {
        // Allocation takes and releases the lock on its own, so the duplicate check below runs
        // again for allocated ports.
        val port = requested ?: allocateEphemeral()
        val queue = Channel<PortIncomingBlock>(capacity = queueCapacity)
        val state = PortState(port, queue)

        lock.withLock {
            ensureOpen()
            // Explicit requests may not take a port in the ephemeral range, which is left to the
            // allocator.
            if (requested != null && isEphemeralRange(port)) {
                throw IllegalArgumentException("ephemeral port range is reserved: $port")
            }
            if (findState(port) != null) {
                throw IllegalStateException("port already opened: $port")
            }
            putState(state)
        }

        return PortConnectionImpl(
            manager = this,
            state = state,
        )
    }

    private suspend fun allocateEphemeral(): UShort {
        return lock.withLock {
            ensureOpen()
            val now = Clock.System.now().toEpochMilliseconds()
            val start = allocationConfig.start.toInt()
            val end = allocationConfig.end.toInt()

            var steps = 0
            // Round-robin scan from the last position, wrapping from end back to start. Example
            // with range 49152..49154 and candidate 49154: 49154 is occupied, 49152 is still in
            // cooldown, 49153 is free, so 49153 is returned and the next candidate becomes 49154.
            var candidateInt = nextEphemeralCandidate
            val totalPorts = end - start + 1

            // Bounded by the range size, so each port is checked at most once per call.
            while (steps < totalPorts) {
                val port = candidateInt.toUShort()
                val occupied = findState(port) != null
                // A port that was never closed has no entry and always passes the cooldown test.
                val cooldownUntil = cooldownUntilByEphemeralPort[port] ?: Long.MIN_VALUE

                if (!occupied && now >= cooldownUntil) {
                    nextEphemeralCandidate = if (candidateInt == end) start else candidateInt + 1
                    return@withLock port
                }

                candidateInt = if (candidateInt == end) start else candidateInt + 1
                steps += 1
            }

            throw IllegalStateException("no ephemeral ports available")
        }
    }

    private suspend fun closePort(port: UShort) {
        val state =
            lock.withLock {
                // Returns from closePort if the port is not open, so a repeated close does
                // nothing.
                val existing = removeState(port) ?: return
                if (isEphemeralRange(port)) {
                    cooldownUntilByEphemeralPort[port] =
                        Clock.System.now().toEpochMilliseconds() + allocationConfig.cooldownMs
                }
                existing
            }
        // Closed after the lock is released; the connection's flow ends once buffered blocks are
        // read.
        state.incomingChannel.close()
    }

    private suspend fun routeIncoming() {
        try {
            session.incoming.collect { delivered ->
                val state = lock.withLock { findState(delivered.block.port) }
                if (state == null) {
                    // No port is open for this block: commit it anyway.
                    scope.launch {
                        runCatching { session.commit(delivered.blockId) }
                    }
                    return@collect
                }

                // Wraps the commit so that repeated calls of commitAction reach session.commit
                // only once.
                val gate = CommitGate(session, delivered.blockId)
                // A failed send, for example on a channel closed in the meantime, is swallowed and
                // routing continues.
                runCatching {
                    state.incomingChannel.send(
                        PortIncomingBlock(
                            delivered = delivered,
                            commitAction = { gate.commit() },
                        ),
                    )
                }
            }
        } catch (e: Throwable) {
            // Tear down all active ports on session failure, then rethrow.
            shutdown()
            throw e
        }
        // Incoming flow completed normally.
        shutdown()
    }

    suspend fun shutdown() {
        val states =
            lock.withLock {
                // Makes shutdown idempotent, so later callers return without doing anything.
                if (closed) return
                closed = true
                val result = mutableListOf<PortState>()
                for (i in lowPorts.indices) {
                    lowPorts[i]?.let { result += it }
                    lowPorts[i] = null
                }
                result += highPorts.values
                highPorts.clear()
                result
            }
        // Channels are closed outside the lock, after the tables have been emptied.
        states.forEach { it.incomingChannel.close() }
        routerJob.cancel()
        // Cancels the scope's SupervisorJob and with it any commit coroutines launched for
        // unrouted blocks.
        scope.coroutineContext[Job]?.cancel()
    }

    private fun ensureOpen() {
        check(!closed) { "port manager is closed" }
    }

    private fun isEphemeralRange(port: UShort): Boolean {
        val start = allocationConfig.start.toInt()
        val end = allocationConfig.end.toInt()
        val value = port.toInt()
        return value in start..end
    }

    private fun findState(port: UShort): PortState? {
        // Ports below the ephemeral start are looked up in the array, and all others in the map.
        val index = port.toInt()
        if (index < allocationConfig.start.toInt()) {
            return lowPorts[index]
        }
        return highPorts[port]
    }

    private fun putState(state: PortState) {
        val index = state.port.toInt()
        if (index < allocationConfig.start.toInt()) {
            lowPorts[index] = state
            return
        }
        highPorts[state.port] = state
    }

    private fun removeState(port: UShort): PortState? {
        val index = port.toInt()
        if (index < allocationConfig.start.toInt()) {
            val existing = lowPorts[index]
            lowPorts[index] = null
            return existing
        }
        return highPorts.remove(port)
    }

    private class PortConnectionImpl(
        private val manager: SessionPortManager,
        private val state: PortState,
    ) : ClientPortConnection {
        override val port: UShort
            get() = state.port

        /**
         * Built on the channel with receiveAsFlow, so each block goes to exactly one collector.
         */
        override val incoming: Flow<PortIncomingBlock> = state.incomingChannel.receiveAsFlow()

        override suspend fun publish(block: ClientBlock): BlockId {
            // The connection's own port becomes the block's source port; its destination port stays.
            val routed = block.copy(fromPort = port)
            return manager.session.publish(routed)
        }

        override suspend fun close() {
            // Removes the port from the manager and closes its channel.
            manager.closePort(port)
        }
    }

    private class CommitGate(
        private val session: ClientSession,
        private val blockId: BlockId,
    ) {
        private var committed = false
        private val lock = Mutex()

        suspend fun commit(): Boolean =
            lock.withLock {
                // Later calls return false. committed is set only after session.commit returns, so
                // if that call throws, the next call tries the commit again.
                if (committed) return@withLock false
                session.commit(blockId)
                committed = true
                true
            }
    }

}
