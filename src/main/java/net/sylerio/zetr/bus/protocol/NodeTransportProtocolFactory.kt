/*
 * Builds a gossip protocol for each peer by opening a transport session through the injected
 * suspending callback and wrapping it with the local node id.
 */
package net.sylerio.zetr.bus.protocol

class NodeTransportProtocolFactory(
    private val localNodeId: NodeId,
    private val connectSession: suspend (NodeId) -> NodeTransportSession,
) : GossipProtocolFactory {

    override suspend fun connect(peer: NodeId): GossipProtocol =
        NodeTransportGossipProtocol(
            localNodeId = localNodeId,
            session = connectSession(peer),
        )
}
