/*
 * Adapts a NodeTransportLane to SelfStoreTransportIo by handing each send and receive call
 * straight to the lane, with no change to the type or payload.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane

internal class SelfStoreLaneTransportIo(
    private val lane: NodeTransportLane,
) : SelfStoreTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        lane.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = lane.receive()
}
