/*
 * Adapts a NodeTransportSession to EntitlementTransportIo by forwarding each send and receive call
 * to the session unchanged.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportSession

internal class EntitlementSessionTransportIo(
    private val session: NodeTransportSession,
) : EntitlementTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        session.send(msgType, payload)
    }

    /**
     * Returns whatever message type and payload the session yields next.
     */
    override suspend fun receive(): Pair<MessageType, BinaryData> =
        session.receive()
}
