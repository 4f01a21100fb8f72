package net.sylerio.zetr.zetr

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.rpc.DiagnosticsClient

internal suspend fun sendDiagnosticLogWithNewClient(
    clientSession: ClientSession,
    platform: String,
    logText: String,
    resolvedLoginName: String?,
): String {
    // Built here, so there is no null case to handle.
    val client = DiagnosticsClient(clientSession)
    val result = try {
        client.upload(
            platform = platform,
            appVersion = "unknown",
            log = logText,
            loginName = resolvedLoginName,
        )
    } finally {
        // Closed also when the upload fails or is cancelled; a failed close is ignored, so the
        // already obtained incident id is still returned.
        withContext(NonCancellable) { runCatching { client.close() } }
    }
    return result.incidentId
}
