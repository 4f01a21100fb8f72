/*
 * Adapts a NodeTransportSession to AccessInviteTransportIo. Send and receive go directly to the
 * session, so ordering, suspension and failures are exactly the session's own.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportSession

internal class AccessInviteSessionTransportIo(
    private val session: NodeTransportSession,
) : AccessInviteTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        session.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> =
        session.receive()
}
