/*
 * Adapts a node transport session to the vault transport interface, forwarding send and receive
 * unchanged to the session, so message order and suspension follow the session.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportSession

internal class VaultSessionTransportIo(
    private val session: NodeTransportSession
) : VaultTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        session.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = session.receive()
}
