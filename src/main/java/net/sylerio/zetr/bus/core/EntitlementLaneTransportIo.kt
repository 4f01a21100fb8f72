/*
 * Adapts a NodeTransportLane to EntitlementTransportIo by passing send and receive straight
 * through to the lane, with no framing, buffering or state of its own.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane

internal class EntitlementLaneTransportIo(
    private val lane: NodeTransportLane,
) : EntitlementTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        lane.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> {
        return lane.receive()
    }
}
