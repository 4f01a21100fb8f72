/*
 * Three modal dialogs opened from the home screen: creating a contact invite, redeeming an access
 * invite code, and sending an incident report with the diagnostic log. Each dialog keeps its
 * inputs in Compose state and launches its work in a coroutine from the confirm button. It hands
 * the state holders to a helper that reads the current inputs and writes back the in-flight flag,
 * the result and any error. While a request runs, both outside-tap dismissal and the cancel button
 * are disabled, so the dialog cannot close mid-request. The incident dialog's state belongs to the
 * caller, which is why its close action must reset it by hand.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.sylerio.zetr.bus.core.RightsTier

/**
 * A contact invite: the nick it carries, how long it lasts, the access tier its code grants on the node
 * and whether it is single use; create copies its URL to the clipboard ([onCopied]) and closes.
 */
@Composable
internal fun CreateInviteDialog(
    authSession: AuthenticatedSession,
    onCopied: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This scope belongs to the dialog's composition, so a create that is still running when the
    // dialog leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // The default nick is the part of the login before '@', e.g. "ana@host" gives "ana". A login
    // without '@' is used whole, and a null login gives "Me". The value is also passed to the
    // create helper alongside the edited nick.
    val defaultNick = authSession.login?.substringBefore('@') ?: "Me"
    val nickState = remember { mutableStateOf(defaultNick) }
    // The dialog opens with D7, the KNOWN tier and single use selected. These are plain remembered
    // state, so reopening the dialog starts from these defaults again.
    val ttlState = remember { mutableStateOf(InviteTtl.D7) }
    val tierState = remember { mutableStateOf(RightsTier.KNOWN) }
    val singleUseState = remember { mutableStateOf(true) }
    // The URL and the error stay null until the create helper sets them, and each is shown below
    // the options only once it is set.
    val generatedUrlState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // This flag gates outside dismissal, both buttons and the confirm label. The helper receives
    // the holder itself so it can set and clear the flag around the request.
    val isCreatingState = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!isCreatingState.value) onDismiss() },
        title = { Text("Create invite") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(nickState.value, { nickState.value = it }, label = { Text("Your name in the invite") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // There is one chip per InviteTtl entry, in declaration order. Clicking a chip
                    // replaces the stored choice, so exactly one chip is selected at a time.
                    InviteTtl.entries.forEach { ttl ->
                        FilterChip(ttlState.value == ttl, { ttlState.value = ttl }, label = { Text(ttl.label) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only these three tiers are offered, in this order. Each label is the
                    // lower-cased enum name, e.g. KNOWN shows as "known".
                    listOf(RightsTier.GUEST, RightsTier.KNOWN, RightsTier.PRIVILEGED).forEach { tier ->
                        FilterChip(tierState.value == tier, { tierState.value = tier }, label = { Text(tier.name.lowercase()) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(singleUseState.value, { singleUseState.value = it })
                    Text("Single use")
                }
                generatedUrlState.value?.let { Text(it) }
                errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // The helper receives the state holders rather than their values, so it
                        // reads the choices as they stand when the click happens, not as they were
                        // at composition.
                        CreateInviteCoroutine(
                            authSession, clipboardManager, onCopied, onDismiss, errorState, isCreatingState, nickState,
                            defaultNick, ttlState, tierState, singleUseState, generatedUrlState,
                        )()
                    }
                },
                enabled = !isCreatingState.value,
                modifier = Modifier.testTag("create_invite_button"),
            ) { Text(if (isCreatingState.value) "Creating…" else "Create and copy URL") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isCreatingState.value) { Text("Cancel") } },
    )
}

/** Redeems a server access invite code (or an invite URL carrying one) for this account. */
@Composable
internal fun RedeemInviteDialog(
    authSession: AuthenticatedSession,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Like the create dialog, all of this state lives only while the dialog is composed, so
    // reopening it shows an empty code and no result.
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val isRedeeming = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!isRedeeming.value) onDismiss() },
        title = { Text("Redeem invite") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    code.value, { code.value = it }, label = { Text("Invite code or URL") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag(AuthUiTags.inviteCode),
                )
                // After success the field stays visible, but the confirm slot switches to an OK
                // button that only dismisses, so the same code cannot be submitted again from
                // here.
                if (success.value) Text("Invite redeemed.")
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (success.value) {
                TextButton(onClick = onDismiss) { Text("OK") }
            } else {
                // The input is trimmed and then parsed as an invite URL. If parsing yields a
                // server code, that code is sent; otherwise the trimmed text is sent as a bare
                // code, e.g. "  abc  " is sent as "abc". The error is cleared and the in-flight
                // flag set before launching, so the button disables at once and a double tap
                // cannot start a second redeem.
                TextButton(
                    onClick = {
                        val typed = code.value.trim()
                        val resolvedCode = selnero.parseInviteUrl(typed)?.serverCode ?: typed
                        error.value = null
                        isRedeeming.value = true
                        scope.launch { redeemInvite(authSession, error, isRedeeming, resolvedCode, success) }
                    },
                    enabled = code.value.isNotBlank() && !isRedeeming.value,
                    modifier = Modifier.testTag("redeem_invite_button"),
                ) { Text("Redeem") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isRedeeming.value) { Text("Cancel") } },
    )
}

/**
 * Reports an incident with the diagnostic log and optional notes; shows the incident id, which can be
 * copied (the confirmation shows in [homeScope], which outlives the dialog).
 */
@Composable
internal fun IncidentReportDialog(
    messengerSession: MessengerClientAppSession,
    session: AuthenticatedSession,
    diagnosticUploadInFlight: MutableState<Boolean>,
    incidentNotes: MutableState<String>,
    reportedIncidentId: MutableState<String?>,
    showSendDiagnosticDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    homeScope: CoroutineScope,
) {
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // Closing hides the dialog and clears the notes and the reported id. Without this, the next
    // report would open showing the previous incident's id instead of an empty notes field.
    val close = {
        showSendDiagnosticDialog.value = false
        incidentNotes.value = ""
        reportedIncidentId.value = null
    }
    AlertDialog(
        onDismissRequest = { if (!diagnosticUploadInFlight.value) close() },
        title = { Text("Report incident") },
        text = {
            val incidentId = reportedIncidentId.value
            when {
                // The upload state wins over everything else. While the upload runs, only
                // "Uploading…" shows; once an id is set, it replaces the notes field.
                diagnosticUploadInFlight.value -> Text("Uploading…")
                incidentId != null -> Text("Incident ID: $incidentId", modifier = Modifier.testTag("incident_id"))
                else -> OutlinedTextField(
                    incidentNotes.value, { incidentNotes.value = it }, label = { Text("What happened? (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            val incidentId = reportedIncidentId.value
            if (incidentId != null) {
                // The id is copied and the dialog closed first. The snackbar is then launched in
                // homeScope, because this dialog's own scope is cancelled as soon as closing
                // removes the dialog from composition.
                TextButton(onClick = {
                    clipboardManager.setText(AnnotatedString(incidentId))
                    close()
                    homeScope.launch { IncidentIdCopiedSnackbar(snackbarHostState)(this) }
                }) { Text("Copy ID") }
            } else {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The sender receives the hoisted state holders. It is expected to
                            // drive the in-flight flag and, on success, set the incident id that
                            // switches the dialog to its copy view.
                            IncidentReportSender(
                                messengerSession, session, diagnosticUploadInFlight, incidentNotes, reportedIncidentId,
                                showSendDiagnosticDialog, snackbarHostState,
                            )(this)
                        }
                    },
                    enabled = !diagnosticUploadInFlight.value,
                ) { Text("Send report") }
            }
        },
        dismissButton = { TextButton(onClick = close, enabled = !diagnosticUploadInFlight.value) { Text("Close") } },
    )
}
