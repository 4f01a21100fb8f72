/*
 * Requests a self-store directory snapshot from the peer as one send-then-receive exchange. Each
 * constructor picks the io adapter for a session or a lane. A mutex serializes calls, and the
 * reply's heads and blobs are each unpacked separately into the snapshot.
 */
package net.sylerio.zetr.bus.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.SelfStoreDirectorySnapshot
import net.sylerio.zetr.bus.protocol.SelfStoreSnapshotRequest
import net.sylerio.zetr.bus.protocol.SelfStoreSnapshotResponse
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead
import net.sylerio.zetr.bus.protocol.WireCodec

class NodeTransportSelfStoreSyncProtocol private constructor(
    private val io: SelfStoreTransportIo,
) : SelfStoreSyncProtocol {
    constructor(session: NodeTransportSession) : this(SelfStoreSessionTransportIo(session))
    constructor(lane: NodeTransportLane) : this(SelfStoreLaneTransportIo(lane))

    /**
     * Held across the whole send and receive, so concurrent snapshot calls cannot interleave
     * requests or take each other's replies.
     */
    private val requestMutex = Mutex()

    override suspend fun snapshot(): SelfStoreDirectorySnapshot = requestMutex.withLock {
        io.send(
            MessageType.SELF_STORE_SNAPSHOT_REQ,
            WireCodec.pack(SelfStoreSnapshotRequest.serializer(), SelfStoreSnapshotRequest),
        )
        val (type, data) = io.receive()
        // Any other reply type throws IllegalArgumentException, and withLock still releases the
        // mutex.
        require(type == MessageType.SELF_STORE_SNAPSHOT_RESP) { "expected ${MessageType.SELF_STORE_SNAPSHOT_RESP}, got $type" }
        val response = WireCodec.unpack(SelfStoreSnapshotResponse.serializer(), data)
        // Heads and blobs keep the order they had in the response.
        SelfStoreDirectorySnapshot(
            response.heads.map { WireCodec.unpack(SelfStoredHead.serializer(), it) },
            response.blobs.map { WireCodec.unpack(SelfStoredBlob.serializer(), it) },
        )
    }

}
