package net.sylerio.zetr.bus.protocol

/**
 * Thrown when a session or byte connection is used while it is not connected.
 */
class ConnectionUnavailableException(message: String) : IllegalStateException(message)
