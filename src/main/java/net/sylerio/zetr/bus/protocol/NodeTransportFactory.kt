/*
 * Opens node transport sessions, either by listening on a bind or by dialing an endpoint.
 */
package net.sylerio.zetr.bus.protocol

interface NodeTransportFactory {
    suspend fun accept(bind: NodeBind = NodeBind()): NodeTransportSession
    suspend fun dial(endpoint: NodeEndpoint): NodeTransportSession
}
