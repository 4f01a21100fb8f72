/*
 * Runs the requesting side of a diagnostics snapshot exchange over a wrapped session or lane. Each
 * snapshot call sends a request, takes the next received message and decodes it as the response.
 */
package net.sylerio.zetr.bus.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.DiagnosticsSnapshotRequest
import net.sylerio.zetr.bus.protocol.DiagnosticsSnapshotResponse
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.WireCodec

class NodeTransportDiagnosticsSyncProtocol private constructor(
    private val io: DiagnosticsTransportIo
) {
    /**
     * Each public constructor picks the matching transport adapter, and the private primary
     * constructor stays hidden behind them.
     */
    constructor(session: NodeTransportSession) : this(DiagnosticsSessionTransportIo(session))
    constructor(lane: NodeTransportLane) : this(DiagnosticsLaneTransportIo(lane))

    // keeps request/response pairs from interleaving
    private val requestMutex = Mutex()

    suspend fun snapshot(): DiagnosticsSnapshotResponse = requestMutex.withLock {
        io.send(
            MessageType.DIAGNOSTICS_SNAPSHOT_REQ,
            WireCodec.pack(
                DiagnosticsSnapshotRequest.serializer(),
                DiagnosticsSnapshotRequest
            )
        )
        val (type, data) = io.receive()
        // Any other message type throws IllegalArgumentException, and withLock still releases the
        // mutex so later calls can proceed.
        require(type == MessageType.DIAGNOSTICS_SNAPSHOT_RESP) {
            "expected ${MessageType.DIAGNOSTICS_SNAPSHOT_RESP}, got $type"
        }
        WireCodec.unpack(DiagnosticsSnapshotResponse.serializer(), data)
    }
}
