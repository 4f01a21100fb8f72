/*
 * Uploads a diagnostics incident report and mirrors its progress and outcome into shared Compose
 * state. invoke raises the in-flight flag, opens a diagnostics client, and uploads the trace log,
 * platform name, optional notes and login. On success the incident ID is stored. With no result or
 * an exception, it closes the dialog, clears the notes and shows a snackbar. The in-flight flag is
 * lowered in every case.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import net.sylerio.zetr.rpc.DiagnosticsClient
import net.sylerio.zetr.rpc.DiagnosticsUploadResult
import net.sylerio.zetr.trace.ZetrTrace

internal class IncidentReportSender(
    private val messengerSession: MessengerClientAppSession,
    private val session: AuthenticatedSession,
    private val diagnosticUploadInFlight: MutableState<Boolean>,
    private val incidentNotes: MutableState<String>,
    private val reportedIncidentId: MutableState<String?>,
    private val showSendDiagnosticDialog: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        diagnosticUploadInFlight.value = true
        try {
            var result: DiagnosticsUploadResult? = null
            // A null client leaves result null, which is reported as not connected.
            messengerSession.openDiagnosticsClient()?.let { client: DiagnosticsClient ->
                val platform = ZetrTrace.platformName()
                val log = ZetrTrace.getLog()
                // Blank notes are sent as null.
                val notes = incidentNotes.value.ifBlank { null }
                client.closeAfter {
                    result = client.upload(
                        platform,
                        "unknown",
                        log,
                        notes,
                        session.login,
                    )
                }
            }
            val uploaded = result
            if (uploaded != null) {
                // On success the dialog stays open and the notes are kept.
                reportedIncidentId.value = uploaded.incidentId
            } else {
                showSendDiagnosticDialog.value = false
                incidentNotes.value = ""
                snackbarHostState.showHomeSnackbar("Cannot report incident: not connected.")
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation skips the failure snackbar.
            throw cancelled
        } catch (e: Exception) {
            showSendDiagnosticDialog.value = false
            incidentNotes.value = ""
            snackbarHostState.showHomeSnackbar("Incident report failed: ${e.message ?: "unknown error"}")
        } finally {
            diagnosticUploadInFlight.value = false
        }
    }
}
