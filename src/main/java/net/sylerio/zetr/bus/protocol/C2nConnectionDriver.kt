/*
 * Abstraction that suspends while it opens a byte connection to a given endpoint.
 */
package net.sylerio.zetr.bus.protocol

interface C2nConnectionDriver {
    suspend fun connect(endpoint: C2nEndpoint): C2nByteConnection
}
