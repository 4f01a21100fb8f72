/*
 * Gives one consumer its own view of a multiplexed session. Sends go straight to the shared
 * multiplexer, while receives read only the frames routed into this lane's own channel.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.channels.Channel

class NodeTransportLane internal constructor(
    private val multiplexer: NodeTransportSessionMultiplexer,
    private val inboundTypes: Set<MessageType>,
    private val inbound: Channel<NodeTransportLaneFrame>,
) {
    val remoteNodeId: NodeId
        get() = multiplexer.remoteNodeId

    suspend fun send(msgType: MessageType, body: BinaryData) {
        multiplexer.send(msgType, body)
    }

    suspend fun receive(): Pair<MessageType, BinaryData> {
        val frame = inbound.receive()
        return frame.msgType to frame.body
    }

    suspend fun close() {
        // Unregisters this lane's inbound types before closing its channel; after close, receive
        // throws once any buffered frames are drained.
        multiplexer.unregisterLane(inboundTypes)
        inbound.close()
    }
}
