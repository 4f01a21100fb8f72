/*
 * Adapts a NodeTransportSession to DiagnosticsTransportIo by forwarding each send and receive
 * directly to the session, adding no framing or state.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportSession

internal class DiagnosticsSessionTransportIo(
    private val session: NodeTransportSession,
) : DiagnosticsTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        session.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = session.receive()
}
