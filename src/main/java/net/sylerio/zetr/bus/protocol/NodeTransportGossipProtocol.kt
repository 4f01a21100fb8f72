/*
 * Adapts a node transport to the GossipProtocol interface. The source is either a whole session or
 * one lane of a multiplexed session with its state flow, and each public constructor wraps it in a
 * TransportIo. Outgoing bus messages are packed with their payload into one envelope and sent
 * under the message's type. Incoming frames are unpacked and checked against their wire type. Send
 * and receive both throw unless the transport state maps to CONNECTED.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

class NodeTransportGossipProtocol private constructor(
    private val localNodeId: NodeId,
    private val transport: TransportIo,
) : GossipProtocol {
    constructor(
        localNodeId: NodeId,
        session: NodeTransportSession,
    ) : this(localNodeId, SessionTransportIo(session))

    constructor(
        localNodeId: NodeId,
        lane: NodeTransportLane,
        state: StateFlow<NodeTransportState>,
    ) : this(localNodeId, LaneTransportIo(lane, state))

    // Live view of the transport state, mapped to bus connection states.
    override val connectionState: StateFlow<ConnectionState> =
        object : StateFlow<ConnectionState> {
            override val replayCache: List<ConnectionState>
                get() = listOf(value)
            override val value: ConnectionState
                get() = mapState(transport.state.value)

            // Maps each transport state as it is emitted; the Nothing return type holds because
            // collecting a StateFlow never completes normally.
            override suspend fun collect(collector: FlowCollector<ConnectionState>): Nothing {
                transport.state.collect { state -> collector.emit(mapState(state)) }
            }
        }

    override suspend fun send(message: BusMessage, payload: BinaryData) {
        // Rejects messages whose source is not this node, so this instance sends only its own
        // messages.
        require(message.sourcePeerId == localNodeId) {
            "gossip send source mismatch: expected $localNodeId, got ${message.sourcePeerId}"
        }
        if (connectionState.value != ConnectionState.CONNECTED) {
            throw ConnectionUnavailableException("connection is not available: ${connectionState.value}")
        }
        transport.send(
            message.messageType,
            WireCodec.pack(NodeTransportProtocolEnvelope.serializer(), NodeTransportProtocolEnvelope(message, payload)),
        )
    }

    override suspend fun receive(): Pair<BusMessage, BinaryData> {
        if (connectionState.value != ConnectionState.CONNECTED) {
            throw ConnectionUnavailableException("connection is not available: ${connectionState.value}")
        }
        // A null result from the transport is reported as a lost connection, not as an empty
        // message.
        val (wireType, frame) = transport.receive()
            ?: throw ConnectionUnavailableException("connection is not available: ${connectionState.value}")
        val envelope = WireCodec.unpack(NodeTransportProtocolEnvelope.serializer(), frame)
        require(envelope.message.messageType == wireType) {
            "transport frame type mismatch: envelope=${envelope.message.messageType}, wire=$wireType"
        }
        return envelope.message to envelope.payload
    }

    private fun mapState(state: NodeTransportState): ConnectionState =
        when (state) {
            // A transport still in handshake reports DISCONNECTED, so send and receive throw until
            // it reaches READY.
            NodeTransportState.HANDSHAKE -> ConnectionState.DISCONNECTED
            NodeTransportState.READY -> ConnectionState.CONNECTED
            NodeTransportState.CLOSED -> ConnectionState.CLOSED
        }
}
