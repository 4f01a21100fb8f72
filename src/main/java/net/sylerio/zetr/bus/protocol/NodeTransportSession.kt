/*
 * Describes a message-typed, two-way connection to one remote node, with its lifecycle exposed as
 * an observable state flow.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.StateFlow

interface NodeTransportSession {
    val remoteNodeId: NodeId
    val state: StateFlow<NodeTransportState>

    suspend fun send(msgType: MessageType, body: BinaryData)
    suspend fun receive(): Pair<MessageType, BinaryData>
    suspend fun close(reason: String)
}
