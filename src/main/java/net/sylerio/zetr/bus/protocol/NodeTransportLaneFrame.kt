/*
 * Holds one frame routed to a lane: its message type and body bytes.
 */
package net.sylerio.zetr.bus.protocol

data class NodeTransportLaneFrame(
    val msgType: MessageType,
    val body: BinaryData,
)
