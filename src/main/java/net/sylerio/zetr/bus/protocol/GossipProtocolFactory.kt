package net.sylerio.zetr.bus.protocol

interface GossipProtocolFactory {

    /**
     * Suspending call that yields a GossipProtocol for the peer given by its NodeId.
     */
    suspend fun connect(peer: NodeId): GossipProtocol

}
