/*
 * Exposes a lane as TransportIo, forwarding send and receive directly to it; state comes from the
 * constructor, not from the lane.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.StateFlow

internal class LaneTransportIo(
    private val lane: NodeTransportLane,
    override val state: StateFlow<NodeTransportState>,
) : TransportIo {
    override suspend fun send(msgType: MessageType, body: BinaryData) {
        lane.send(msgType, body)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> {
        return lane.receive()
    }
}
