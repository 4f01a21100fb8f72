/*
 * Adapts a NodeTransportSession to ClientBlockTransportIo by passing every send and receive
 * straight through to the session, letting block-sync services run over a session.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportSession

internal class ClientBlockSessionTransportIo(
    private val session: NodeTransportSession,
) : ClientBlockTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        session.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = session.receive()
}
