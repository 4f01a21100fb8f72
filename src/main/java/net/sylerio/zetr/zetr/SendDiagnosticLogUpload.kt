package net.sylerio.zetr.zetr

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Null when openDiagnosticsClient yields no client; otherwise the incident id from the upload.
 */
internal suspend fun sendDiagnosticLogUpload(
    activeSession: MessengerClientAppSession,
    platform: String,
    logText: String,
    resolvedLoginName: String?,
): String? =
    activeSession.openDiagnosticsClient()?.let { client ->
        val uploadResult = try {
            client.upload(
                platform = platform,
                appVersion = "unknown",
                log = logText,
                loginName = resolvedLoginName,
            )
        } finally {
            // Closed also when the upload fails or is cancelled. A failed close doesn't affect the
            // upload result.
            withContext(NonCancellable) { runCatching { client.close() } }
        }
        uploadResult.incidentId
    }
