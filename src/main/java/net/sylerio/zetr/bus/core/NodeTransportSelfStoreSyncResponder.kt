/*
 * Answers self-store snapshot requests arriving on a transport lane or session. Both public serve
 * overloads wrap their transport in an io adapter and pass it to one private loop. That loop reads
 * messages until a receive throws, and then it returns. It replies only to snapshot requests and
 * skips every other message type. Each reply is built from a new call to the snapshot provider.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.SelfStoreDirectorySnapshot
import net.sylerio.zetr.bus.protocol.SelfStoreSnapshotRequest
import net.sylerio.zetr.bus.protocol.SelfStoreSnapshotResponse
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead
import net.sylerio.zetr.bus.protocol.WireCodec

class NodeTransportSelfStoreSyncResponder(
    private val snapshotProvider: suspend () -> SelfStoreDirectorySnapshot
) {
    suspend fun serve(lane: NodeTransportLane) {
        serve(SelfStoreLaneTransportIo(lane))
    }

    suspend fun serve(session: NodeTransportSession) {
        serve(SelfStoreSessionTransportIo(session))
    }

    private suspend fun serve(io: SelfStoreTransportIo) {
        while (true) {
            // Only the receive is inside this try, so an exception thrown while handling a request
            // leaves serve instead of ending the loop quietly.
            val (type, data) = try {
                io.receive()
            } catch (e: Throwable) {
                // A failed receive (e.g. a closed transport) ends serving.
                return
            }
            when (type) {
                MessageType.SELF_STORE_SNAPSHOT_REQ -> handleSnapshot(io, data)
                else -> Unit
            }
        }
    }

    private suspend fun handleSnapshot(io: SelfStoreTransportIo, payload: BinaryData) {
        // The request is decoded only to check that it parses, and the result is discarded.
        WireCodec.unpack(SelfStoreSnapshotRequest.serializer(), payload)
        // The provider is called once per request, so repeated requests can get different
        // snapshots.
        val snapshot = snapshotProvider()
        io.send(
            MessageType.SELF_STORE_SNAPSHOT_RESP,
            WireCodec.pack(
                SelfStoreSnapshotResponse.serializer(),
                SelfStoreSnapshotResponse(
                    snapshot.heads.map { WireCodec.pack(SelfStoredHead.serializer(), it) },
                    snapshot.blobs.map { WireCodec.pack(SelfStoredBlob.serializer(), it) },
                )
            )
        )
    }
}
