/*
 * Builds a new diagnostics client on the given bus session, uploads the log with it and returns
 * the incident id.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.rpc.DiagnosticsClient

internal suspend fun sendDiagnosticLogWithNewClient(
    clientSession: ClientSession,
    platform: String,
    logText: String,
    resolvedLoginName: String?,
): String {
    // A client is always built here, so unlike the session-based upload this result is never null.
    val client = DiagnosticsClient(clientSession)
    // The upload result comes back as the value of the block passed to closeAfter.
    val result = client.closeAfter {
        client.upload(
            platform = platform,
            appVersion = "unknown",
            log = logText,
            loginName = resolvedLoginName,
        )
    }
    return result.incidentId
}
