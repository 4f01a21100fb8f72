/*
 * Runs a responder loop that reads framed messages from a lane or session and answers each
 * diagnostics snapshot request with a response built on demand. Both public serve overloads wrap
 * their transport in a DiagnosticsTransportIo and share one private loop, so the handling is the
 * same either way. Message types other than snapshot requests are read and dropped. The loop ends
 * once receiving fails.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.DiagnosticsSnapshotRequest
import net.sylerio.zetr.bus.protocol.DiagnosticsSnapshotResponse
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * Serves diagnostics snapshots over a [NodeTransportLane] or session lane.
 *
 * @property snapshotProvider Produces diagnostics snapshot responses for each requester.
 */
class NodeTransportDiagnosticsSyncResponder(
    private val snapshotProvider: suspend () -> DiagnosticsSnapshotResponse,
) {
    /** Serves requests on a [NodeTransportLane]. */
    suspend fun serve(lane: NodeTransportLane) {
        serve(DiagnosticsLaneTransportIo(lane))
    }

    /** Serves requests on a [NodeTransportSession] lane. */
    suspend fun serve(session: NodeTransportSession) {
        serve(DiagnosticsSessionTransportIo(session))
    }

    /**
     * Only receive is guarded. An exception from decoding, from snapshotProvider or from send
     * propagates out of serve instead of ending the loop quietly.
     */
    private suspend fun serve(io: DiagnosticsTransportIo) {
        while (true) {
            val (type, payload) = try {
                io.receive()
            } catch (e: Throwable) {
                // Any Throwable from receive stops serving and serve returns normally, with the
                // exception discarded.
                break
            }
            when (type) {
                MessageType.DIAGNOSTICS_SNAPSHOT_REQ -> {
                    handleSnapshot(io, payload)
                }
                else -> Unit
            }
        }
    }

    private suspend fun handleSnapshot(io: DiagnosticsTransportIo, payload: BinaryData) {
        // The decoded request is discarded, so decoding only acts as a format check. A payload
        // that fails to unpack throws here, and no response is sent.
        WireCodec.unpack(DiagnosticsSnapshotRequest.serializer(), payload)
        // snapshotProvider runs once per request, so each requester gets a newly produced response
        // rather than a cached one.
        io.send(
            MessageType.DIAGNOSTICS_SNAPSHOT_RESP,
            WireCodec.pack(DiagnosticsSnapshotResponse.serializer(), snapshotProvider()),
        )
    }
}
