/*
 * Adapts a NodeTransportLane to ClientBlockTransportIo, forwarding each send and receive call to
 * the lane unchanged so block-sync services can run over a lane.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane

internal class ClientBlockLaneTransportIo(
    private val lane: NodeTransportLane,
) : ClientBlockTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        lane.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = lane.receive()
}
