/*
 * Acts as the client side of E2E prekey snapshot sync. It sends one snapshot request over a lane
 * or session and then reads exactly one reply. The reply carries each bundle, tombstone, claim
 * lease and claim state as a separately packed binary entry, and these are unpacked into a
 * directory snapshot. A mutex keeps each request and its reply together, so concurrent callers
 * never interleave on the shared transport.
 */
package net.sylerio.zetr.bus.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.E2ePrekeyClaimLease
import net.sylerio.zetr.bus.protocol.E2ePrekeyClaimStateRecord
import net.sylerio.zetr.bus.protocol.E2ePrekeyDirectorySnapshot
import net.sylerio.zetr.bus.protocol.E2ePrekeySnapshotRequest
import net.sylerio.zetr.bus.protocol.E2ePrekeySnapshotResponse
import net.sylerio.zetr.bus.protocol.E2ePrekeyTombstone
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * [E2ePrekeySyncProtocol] backed by a [NodeTransportLane] or [NodeTransportSession].
 */
class NodeTransportE2ePrekeySyncProtocol private constructor(
    private val io: E2ePrekeyTransportIo,
) : E2ePrekeySyncProtocol {
    /**
     * Callers that run snapshot at the same time would otherwise send back to back and could read
     * each other's replies.
     */
    private val requestMutex = Mutex()

    /** Creates a client backed by a session lane. */
    constructor(session: NodeTransportSession) : this(E2ePrekeySessionTransportIo(session))

    /** Creates a client backed by a node transport lane. */
    constructor(lane: NodeTransportLane) : this(E2ePrekeyLaneTransportIo(lane))

    /** Requests a full E2E prekey snapshot over the lane. */
    override suspend fun snapshot(): E2ePrekeyDirectorySnapshot = requestMutex.withLock {
        io.send(
            MessageType.E2E_PREKEY_SNAPSHOT_REQ,
            WireCodec.pack(E2ePrekeySnapshotRequest.serializer(), E2ePrekeySnapshotRequest),
        )
        // The next message received is taken as the reply. If it is any other type, require throws
        // IllegalArgumentException, and withLock still releases the mutex.
        val (type, payload) = io.receive()
        require(type == MessageType.E2E_PREKEY_SNAPSHOT_RESP) {
            "expected ${MessageType.E2E_PREKEY_SNAPSHOT_RESP}, got $type"
        }
        val response = WireCodec.unpack(E2ePrekeySnapshotResponse.serializer(), payload)
        // Each list is unpacked entry by entry in its received order. One malformed entry throws
        // and fails the whole snapshot.
        E2ePrekeyDirectorySnapshot(
            bundles = response.bundles.map { WireCodec.unpack(E2ePrekeyBundle.serializer(), it) },
            tombstones = response.tombstones.map { WireCodec.unpack(E2ePrekeyTombstone.serializer(), it) },
            claims = response.claims.map { WireCodec.unpack(E2ePrekeyClaimLease.serializer(), it) },
            claimStates = response.claimStates.map { WireCodec.unpack(E2ePrekeyClaimStateRecord.serializer(), it) },
        )
    }
}
