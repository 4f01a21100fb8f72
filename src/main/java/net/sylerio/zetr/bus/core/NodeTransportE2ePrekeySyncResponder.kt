/*
 * Answers prekey directory snapshot requests arriving over a transport lane or session. Both
 * public entry points wrap their transport in an E2ePrekeyTransportIo adapter and share one
 * receive loop, which reads messages until a receive throws. Only snapshot requests get a reply;
 * other message types are read and dropped.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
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
 * snapshotProvider is called once per request, so each reply carries the directory as it stands at
 * that moment.
 */
class NodeTransportE2ePrekeySyncResponder(
    private val snapshotProvider: suspend () -> E2ePrekeyDirectorySnapshot,
) {
    suspend fun serve(lane: NodeTransportLane) {
        serve(E2ePrekeyLaneTransportIo(lane))
    }

    suspend fun serve(session: NodeTransportSession) {
        serve(E2ePrekeySessionTransportIo(session))
    }

    private suspend fun serve(io: E2ePrekeyTransportIo) {
        while (true) {
            // any receive failure ends serving
            val (type, data) = try {
                io.receive()
            } catch (_: Throwable) {
                return
            }
            when (type) {
                MessageType.E2E_PREKEY_SNAPSHOT_REQ -> handleSnapshot(io, data)
                else -> Unit
            }
        }
    }

    private suspend fun handleSnapshot(io: E2ePrekeyTransportIo, payload: BinaryData) {
        // The decoded request is not used, but unpacking still runs. A malformed payload throws
        // here, and since only receive is guarded, that exception leaves serve.
        WireCodec.unpack(E2ePrekeySnapshotRequest.serializer(), payload)
        val snapshot = snapshotProvider()
        io.send(
            msgType = MessageType.E2E_PREKEY_SNAPSHOT_RESP,
            payload = WireCodec.pack(
                E2ePrekeySnapshotResponse.serializer(),
                E2ePrekeySnapshotResponse(
                    bundles = snapshot.bundles.map { WireCodec.pack(E2ePrekeyBundle.serializer(), it) },
                    tombstones = snapshot.tombstones.map { WireCodec.pack(E2ePrekeyTombstone.serializer(), it) },
                    claims = snapshot.claims.map { WireCodec.pack(E2ePrekeyClaimLease.serializer(), it) },
                    claimStates = snapshot.claimStates.map { WireCodec.pack(E2ePrekeyClaimStateRecord.serializer(), it) },
                ),
            ),
        )
    }
}
