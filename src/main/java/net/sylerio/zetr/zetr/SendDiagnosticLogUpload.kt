/*
 * Uploads a diagnostic log through the active session's diagnostics client and returns the
 * incident id the upload reports.
 */
package net.sylerio.zetr.zetr

/**
 * The result is null when the session gives no diagnostics client, because the let block is then
 * skipped.
 */
internal suspend fun sendDiagnosticLogUpload(
    activeSession: MessengerClientAppSession,
    platform: String,
    logText: String,
    resolvedLoginName: String?,
): String? =
    activeSession.openDiagnosticsClient()?.let { client ->
        val uploadResult = client.closeAfter {
            // Runs as the block given to closeAfter, whose value becomes uploadResult; the app
            // version is always sent as unknown.
            client.upload(
                platform = platform,
                appVersion = "unknown",
                log = logText,
                loginName = resolvedLoginName,
            )
        }
        uploadResult.incidentId
    }
