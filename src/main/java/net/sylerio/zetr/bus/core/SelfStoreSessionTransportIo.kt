/*
 * Adapts a NodeTransportSession to SelfStoreTransportIo by handing each send and receive call
 * straight to the session, with no change to the type or payload.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportSession

internal class SelfStoreSessionTransportIo(
    private val session: NodeTransportSession,
) : SelfStoreTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        session.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = session.receive()
}
