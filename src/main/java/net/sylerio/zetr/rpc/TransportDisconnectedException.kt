package net.sylerio.zetr.rpc

/**
 * Fails the calls still waiting for a reply when the transport leaves the connected state.
 */
class TransportDisconnectedException(message: String) : Exception(message)
