/*
 * Adapts a NodeTransportSession to TransportIo by forwarding state, send and receive straight to
 * it, with no buffering or conversion of its own.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.StateFlow

internal class SessionTransportIo(
    private val session: NodeTransportSession,
) : TransportIo {
    override val state: StateFlow<NodeTransportState>
        get() = session.state

    override suspend fun send(msgType: MessageType, body: BinaryData) {
        session.send(msgType, body)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = session.receive()
}
