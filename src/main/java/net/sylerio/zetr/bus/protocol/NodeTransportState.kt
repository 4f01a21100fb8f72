/*
 * Lifecycle stages of a node transport session, as exposed through its state flow.
 */
package net.sylerio.zetr.bus.protocol

enum class NodeTransportState {
    HANDSHAKE,
    READY,
    CLOSED,
}
