/*
 * Answers client-block sync traffic on a lane or session. Both public serve overloads wrap their
 * transport in an adapter and run one shared private loop. The loop replies to a snapshot request
 * with the provider's current snapshot. It replies to a push by applying the pushed snapshot and
 * acknowledging it. The loop returns once a receive throws, but exceptions from decoding, the
 * callbacks or sending propagate to the caller.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlockPushAck
import net.sylerio.zetr.bus.protocol.ClientBlockSnapshotRequest
import net.sylerio.zetr.bus.protocol.ClientBlockSnapshotResponse
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * snapshotProvider is called once per snapshot request, and applySnapshot once per push when it is
 * set.
 */
class NodeTransportClientBlockSyncResponder(
    private val snapshotProvider: suspend () -> ClientBlockSnapshotResponse,
    private val applySnapshot: (suspend (ClientBlockSnapshotResponse) -> Unit)? = null,
) {
    suspend fun serve(lane: NodeTransportLane) {
        serve(ClientBlockLaneTransportIo(lane))
    }

    suspend fun serve(session: NodeTransportSession) {
        serve(ClientBlockSessionTransportIo(session))
    }

    private suspend fun serve(io: ClientBlockTransportIo) {
        while (true) {
            // a failed receive ends serving quietly
            val (type, data) = try {
                io.receive()
            } catch (_: Throwable) {
                return
            }
            // Unknown message types get no reply, and the loop simply waits for the next message.
            when (type) {
                MessageType.CLIENT_BLOCK_SNAPSHOT_REQ -> handleSnapshot(io, data)
                MessageType.CLIENT_BLOCK_PUSH -> handlePush(io, data)
                else -> Unit
            }
        }
    }

    private suspend fun handleSnapshot(io: ClientBlockTransportIo, payload: BinaryData) {
        // decoded only to validate the request payload
        WireCodec.unpack(ClientBlockSnapshotRequest.serializer(), payload)
        // snapshotProvider runs only after the request decodes, so a malformed request throws out
        // of serve before any response is sent.
        io.send(
            MessageType.CLIENT_BLOCK_SNAPSHOT_RESP,
            WireCodec.pack(ClientBlockSnapshotResponse.serializer(), snapshotProvider())
        )
    }

    private suspend fun handlePush(io: ClientBlockTransportIo, payload: BinaryData) {
        // A push carries the same payload type as a snapshot response.
        val snapshot = WireCodec.unpack(ClientBlockSnapshotResponse.serializer(), payload)
        // With no applySnapshot callback, the push is still acknowledged, so the sender cannot
        // tell whether it was applied.
        applySnapshot?.invoke(snapshot)
        io.send(
            MessageType.CLIENT_BLOCK_PUSH_ACK,
            WireCodec.pack(ClientBlockPushAck.serializer(), ClientBlockPushAck)
        )
    }
}
