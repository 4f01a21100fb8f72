/*
 * Splits one NodeTransportSession into many lanes. A receive loop reads each frame from the
 * session and forwards it to the lane channel registered for its MessageType, dropping frames
 * whose type has no lane. Outbound frames wait in three bounded priority channels, and a send loop
 * picks the next one with select and writes it to the session. The state flow mirrors the
 * session's state, and reaching CLOSED closes every lane and clears the registry. Lanes must be
 * opened before frames of their types arrive, or those frames are lost.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class NodeTransportSessionMultiplexer(
    private val session: NodeTransportSession,
    scope: CoroutineScope,
    outboundHighBufferCapacity: Int = 128,
    outboundNormalBufferCapacity: Int = 256,
    outboundLowBufferCapacity: Int = 128,
) {
    init {
        require(outboundHighBufferCapacity > 0) { "outboundHighBufferCapacity must be > 0" }
        require(outboundNormalBufferCapacity > 0) { "outboundNormalBufferCapacity must be > 0" }
        require(outboundLowBufferCapacity > 0) { "outboundLowBufferCapacity must be > 0" }
    }

    private val registryMutex = Mutex()
    /**
     * Each type maps to at most one lane, but one lane can sit under several type keys.
     */
    private val inboundByType = mutableMapOf<MessageType, Channel<NodeTransportLaneFrame>>()
    private val outboundHigh = Channel<NodeTransportLaneFrame>(outboundHighBufferCapacity)
    private val outboundNormal = Channel<NodeTransportLaneFrame>(outboundNormalBufferCapacity)
    private val outboundLow = Channel<NodeTransportLaneFrame>(outboundLowBufferCapacity)

    private val _state = MutableStateFlow(session.state.value)
    val state: StateFlow<NodeTransportState> = _state

    /**
     * This collector runs until close cancels it, so the session reaching CLOSED on its own still
     * closes all lanes.
     */
    private val stateJob: Job = scope.launch {
        session.state.collect { value ->
            _state.value = value
            if (value == NodeTransportState.CLOSED) {
                closeInboundLanes()
            }
        }
    }

    private val receiveLoopJob: Job = scope.launch {
        try {
            while (true) {
                val (type, body) = session.receive()
                // The lookup holds the mutex so it cannot race openLane or unregisterLane; a null
                // lane means the frame is discarded.
                val lane = registryMutex.withLock { inboundByType[type] }
                lane?.send(NodeTransportLaneFrame(type, body))
            }
        } catch (_: ClosedReceiveChannelException) {
            // normal shutdown path when session input closes
            _state.value = NodeTransportState.CLOSED
            closeInboundLanes()
        } catch (_: Throwable) {
            // fatal receive-loop failures transition multiplexer to CLOSED.
            _state.value = NodeTransportState.CLOSED
            closeInboundLanes()
        } finally {
            // Runs however the loop ends, including cancellation, so the session is closed
            // whenever receiving stops.
            runCatching { session.close("multiplexer-receive-loop-finished") }
        }
    }

    private val sendLoopJob: Job = scope.launch {
        try {
            while (true) {
                // Null comes from whichever outbound channel reports closed first, so the loop
                // stops once any one priority channel is closed and drained, even if others still
                // hold frames.
                val next = nextOutboundFrame() ?: break
                session.send(next.msgType, next.body)
            }
        } catch (_: Throwable) {
            // send failures just end the loop; no local retry logic.
        } finally {
            runCatching { session.close("multiplexer-send-loop-finished") }
        }
    }

    val remoteNodeId: NodeId
        get() = session.remoteNodeId

    suspend fun openLane(inboundTypes: Set<MessageType>): NodeTransportLane {
        require(inboundTypes.isNotEmpty()) { "inboundTypes must not be empty" }
        // UNLIMITED capacity means the receive loop never suspends on a slow lane consumer.
        val lane = Channel<NodeTransportLaneFrame>(Channel.UNLIMITED)
        registryMutex.withLock {
            // Every type is checked before any is assigned, so a conflict leaves the registry
            // unchanged: opening {PING, PONG} when PONG is taken throws and PING stays free.
            inboundTypes.forEach { type ->
                require(!inboundByType.containsKey(type)) {
                    "message type already assigned to another lane: $type"
                }
            }
            inboundTypes.forEach { type ->
                inboundByType[type] = lane
            }
        }
        return NodeTransportLane(
            multiplexer = this,
            inboundTypes = inboundTypes,
            inbound = lane,
        )
    }

    suspend fun send(msgType: MessageType, body: BinaryData) {
        val frame = NodeTransportLaneFrame(msgType = msgType, body = body)
        // Suspends while the chosen channel is full; with default capacities, a sender adding a
        // 129th unsent HIGH frame waits for the send loop.
        when (priorityOf(msgType)) {
            OutboundPriority.HIGH -> outboundHigh.send(frame)
            OutboundPriority.NORMAL -> outboundNormal.send(frame)
            OutboundPriority.LOW -> outboundLow.send(frame)
        }
    }

    /**
     * Closing the outbound channels makes later send calls fail instead of queueing.
     */
    suspend fun close(reason: String) {
        runCatching { session.close(reason) }
        outboundHigh.close()
        outboundNormal.close()
        outboundLow.close()
        receiveLoopJob.cancel()
        sendLoopJob.cancel()
        stateJob.cancel()
        // Needed here because stateJob is already cancelled and will not react to the session
        // turning CLOSED.
        closeInboundLanes()
    }

    suspend fun join() {
        receiveLoopJob.join()
        sendLoopJob.join()
    }

    /**
     * Only removes the mappings; the lane's channel is left open, and its types can be opened
     * again.
     */
    internal suspend fun unregisterLane(inboundTypes: Set<MessageType>) {
        registryMutex.withLock {
            inboundTypes.forEach { type ->
                inboundByType.remove(type)
            }
        }
    }

    private suspend fun closeInboundLanes() {
        val lanes = registryMutex.withLock {
            // toSet keeps each lane once even if it serves several types.
            val unique = inboundByType.values.toSet()
            inboundByType.clear()
            unique
        }
        lanes.forEach { lane ->
            lane.close()
        }
    }

    /**
     * select prefers the first clause that is ready, so HIGH beats NORMAL, which beats LOW, when
     * several hold frames.
     */
    private suspend fun nextOutboundFrame(): NodeTransportLaneFrame? = select {
        outboundHigh.onReceiveCatching { it.getOrNull() }
        outboundNormal.onReceiveCatching { it.getOrNull() }
        outboundLow.onReceiveCatching { it.getOrNull() }
    }

    /**
     * Liveness, flow-control and sync request/response types go HIGH, MEMBERSHIP_DELTA goes LOW,
     * and every other type is NORMAL.
     */
    private fun priorityOf(msgType: MessageType): OutboundPriority = when (msgType) {
        MessageType.PING,
        MessageType.PONG,
        MessageType.PROBE_REQ,
        MessageType.PROBE_ACK,
        MessageType.FLOW_CONTROL_UPDATE,
        MessageType.AUTHZ_DIGEST_REQ,
        MessageType.AUTHZ_DIGEST_RESP,
        MessageType.AUTHZ_PULL_REQ,
        MessageType.AUTHZ_PULL_RESP,
        MessageType.ACCESS_INVITE_DIGEST_REQ,
        MessageType.ACCESS_INVITE_DIGEST_RESP,
        MessageType.ACCESS_INVITE_PULL_REQ,
        MessageType.ACCESS_INVITE_PULL_RESP,
        MessageType.ACCESS_INVITE_PUSH,
        MessageType.VAULT_BLOBS_REQ,
        MessageType.VAULT_BLOBS_RESP,
        MessageType.VAULT_ALIAS_HEADS_REQ,
        MessageType.VAULT_ALIAS_HEADS_RESP,
        MessageType.E2E_PREKEY_SNAPSHOT_REQ,
        MessageType.E2E_PREKEY_SNAPSHOT_RESP,
        MessageType.SELF_STORE_SNAPSHOT_REQ,
        MessageType.SELF_STORE_SNAPSHOT_RESP,
        MessageType.CLIENT_BLOCK_SNAPSHOT_REQ,
        MessageType.CLIENT_BLOCK_SNAPSHOT_RESP,
        MessageType.CLIENT_BLOCK_PUSH,
        MessageType.CLIENT_BLOCK_PUSH_ACK -> OutboundPriority.HIGH
        MessageType.MEMBERSHIP_DELTA -> OutboundPriority.LOW
        else -> OutboundPriority.NORMAL
    }
}
