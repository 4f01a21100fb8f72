package net.sylerio.zetr.bus.protocol

interface GossipProtocolFactory {

    /**
     * Suspending call that yields a GossipProtocol for the peer given as BinaryData.
     */
    suspend fun connect(peer: BinaryData): GossipProtocol

}
