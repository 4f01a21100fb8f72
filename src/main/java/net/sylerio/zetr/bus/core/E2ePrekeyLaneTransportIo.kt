/*
 * Adapts a NodeTransportLane to E2ePrekeyTransportIo by forwarding each send and receive straight
 * to the lane, with no buffering or translation.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane

internal class E2ePrekeyLaneTransportIo(
    private val lane: NodeTransportLane,
) : E2ePrekeyTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        lane.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = lane.receive()
}
