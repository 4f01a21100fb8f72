/*
 * Enumerates three connection states: connected, disconnected and closed.
 */
package net.sylerio.zetr.bus.protocol

enum class ConnectionState {
    CONNECTED,
    DISCONNECTED,
    CLOSED,
}
