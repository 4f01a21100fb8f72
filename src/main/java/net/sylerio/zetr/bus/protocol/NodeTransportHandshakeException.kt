/*
 * Signals a failed node transport handshake as an IllegalStateException with the given message.
 */
package net.sylerio.zetr.bus.protocol

class NodeTransportHandshakeException(message: String) : IllegalStateException(message)
