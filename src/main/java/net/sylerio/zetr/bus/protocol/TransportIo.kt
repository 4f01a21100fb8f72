/*
 * Contract for a transport that exposes its state as a StateFlow and suspends to send or receive
 * (MessageType, BinaryData) messages; receive may return null.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.StateFlow

internal interface TransportIo {
    val state: StateFlow<NodeTransportState>
    suspend fun receive(): Pair<MessageType, BinaryData>?
    suspend fun send(msgType: MessageType, body: BinaryData)
}
