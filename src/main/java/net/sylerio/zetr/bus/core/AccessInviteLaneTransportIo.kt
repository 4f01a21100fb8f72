/*
 * Adapts a NodeTransportLane to AccessInviteTransportIo by passing each send and receive straight
 * to the lane, adding no framing, buffering or error handling.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane

internal class AccessInviteLaneTransportIo(
    private val lane: NodeTransportLane,
) : AccessInviteTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        lane.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> =
        lane.receive()
}
