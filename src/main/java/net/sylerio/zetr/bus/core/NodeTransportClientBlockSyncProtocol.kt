/*
 * Sends block snapshot requests and block pushes over one transport and decodes the reply to each.
 * Both public constructors wrap their transport in an io adapter, so the two operations share one
 * send/receive path, and a single mutex keeps each send paired with the next receive.
 */
package net.sylerio.zetr.bus.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.ClientBlockPushAck
import net.sylerio.zetr.bus.protocol.ClientBlockSnapshotRequest
import net.sylerio.zetr.bus.protocol.ClientBlockSnapshotResponse
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * Client-side block snapshot/push protocol adapter over a [NodeTransportSession]
 * or a [NodeTransportLane].
 *
 * Only one request/response exchange runs at a time.
 */
class NodeTransportClientBlockSyncProtocol private constructor(
    private val io: ClientBlockTransportIo,
) : ClientBlockSyncProtocol {

    constructor(session: NodeTransportSession) : this(ClientBlockSessionTransportIo(session))
    constructor(lane: NodeTransportLane) : this(ClientBlockLaneTransportIo(lane))

    /**
     * Held across send and receive so concurrent callers cannot read each other's replies off the
     * shared transport.
     */
    private val requestMutex = Mutex()

    override suspend fun snapshot(): ClientBlockSnapshotResponse = requestMutex.withLock {
        io.send(
            MessageType.CLIENT_BLOCK_SNAPSHOT_REQ,
            WireCodec.pack(ClientBlockSnapshotRequest.serializer(), ClientBlockSnapshotRequest),
        )
        val (type, data) = io.receive()
        // A reply of any other type makes require throw IllegalArgumentException before the
        // payload is decoded.
        require(type == MessageType.CLIENT_BLOCK_SNAPSHOT_RESP) {
            "expected ${MessageType.CLIENT_BLOCK_SNAPSHOT_RESP}, got $type"
        }
        WireCodec.unpack(ClientBlockSnapshotResponse.serializer(), data)
    }

    override suspend fun push(response: ClientBlockSnapshotResponse): ClientBlockPushAck = requestMutex.withLock {
        // The push payload is encoded with the snapshot response serializer, the same type that
        // snapshot() decodes.
        io.send(
            MessageType.CLIENT_BLOCK_PUSH,
            WireCodec.pack(ClientBlockSnapshotResponse.serializer(), response),
        )
        val (type, data) = io.receive()
        require(type == MessageType.CLIENT_BLOCK_PUSH_ACK) {
            "expected ${MessageType.CLIENT_BLOCK_PUSH_ACK}, got $type"
        }
        WireCodec.unpack(ClientBlockPushAck.serializer(), data)
    }
}
