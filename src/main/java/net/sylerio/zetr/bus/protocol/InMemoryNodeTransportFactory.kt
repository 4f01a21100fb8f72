/*
 * Adapts a shared in-memory hub to NodeTransportFactory, passing this node's id on every dial and
 * accept.
 */
package net.sylerio.zetr.bus.protocol

class InMemoryNodeTransportFactory(
    private val hub: InMemoryNodeTransportHub,
    private val nodeId: BinaryData,
    private val options: InMemoryNodeTransportOptions,
) : NodeTransportFactory {
    override suspend fun dial(endpoint: NodeEndpoint): NodeTransportSession =
        hub.dial(nodeId, endpoint, options)

    /**
     * The bind argument is not forwarded; the hub receives only this node's id.
     */
    override suspend fun accept(bind: NodeBind): NodeTransportSession =
        hub.accept(nodeId)
}
