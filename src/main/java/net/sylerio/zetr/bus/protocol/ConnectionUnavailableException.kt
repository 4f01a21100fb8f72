package net.sylerio.zetr.bus.protocol

/**
 * Thrown when a send or receive is attempted while the connection is not CONNECTED.
 */
class ConnectionUnavailableException(message: String) : IllegalStateException(message)
