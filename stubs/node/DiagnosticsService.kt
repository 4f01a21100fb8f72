// Stand-in for the project's node server, which can't be had: its diagnostics inbox
// (DiagnosticsRpc on DiagnosticsPorts.DIAGNOSTICS_RPC), in memory. An upload becomes an incident
// record under a new id, kept for INCIDENT_TTL_SEC; resolve marks it resolved.
package node

import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.DiagnosticsIncidentRecord
import net.sylerio.zetr.rpc.DiagnosticsResolveResult
import net.sylerio.zetr.rpc.DiagnosticsRpc
import net.sylerio.zetr.rpc.DiagnosticsUploadResult
import net.sylerio.zetr.rpc.RpcLocalInterface

class DiagnosticsService {
    internal val incidents = linkedMapOf<String, DiagnosticsIncidentRecord>()

    fun serveOn(li: RpcLocalInterface<String>) {
        li.on(DiagnosticsRpc.upload) { ctx, req ->
            val now = Clock.System.now().epochSeconds
            val record = DiagnosticsIncidentRecord(
                incidentId = BinaryData.random(8).toHex(),
                principalHex = ctx.remotePrincipalId.toHex(),
                uploadedAtSec = now,
                platform = req.platform,
                appVersion = req.appVersion,
                sizeBytes = req.log.encodeToByteArray().size.toLong(),
                notes = req.notes,
                loginName = req.loginName,
                log = req.log,
            )
            synchronized(this) {
                incidents.values.removeIf { it.uploadedAtSec + INCIDENT_TTL_SEC <= now }
                incidents[record.incidentId] = record
            }
            DiagnosticsUploadResult(record.incidentId, now + INCIDENT_TTL_SEC)
        }
        li.on(DiagnosticsRpc.resolve) { _, req ->
            synchronized(this) {
                val record = incidents[req.incidentId]
                record?.let { incidents[req.incidentId] = it.copy(resolved = true) }
                DiagnosticsResolveResult(record != null)
            }
        }
    }

    companion object {
        const val INCIDENT_TTL_SEC = 30L * 24 * 3600
    }
}
