/*
 * Creates a contact invite on the connected node and gives its URL to the user. The dialog's
 * shared states supply the nick, lifetime, rights tier and single-use choice. These are packed
 * into a one-contact payload, and an admin client turns it into an invite code. The code builds a
 * URL, which is copied before onCopied and then onDismiss run. isCreatingState and errorState
 * report progress and failures back to the caller.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlin.time.Clock
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.AdminAccessInviteUsage
import selnero.Contact
import selnero.ContactInvite
import selnero.InvitePayload
import selnero.toInviteUrl

internal class CreateInviteCoroutine(
    private val authSession: AuthenticatedSession,
    private val clipboardManager: ClipboardManager,
    private val onCopied: () -> Unit,
    private val onDismiss: () -> Unit,
    private val errorState: MutableState<String?>,
    private val isCreatingState: MutableState<Boolean>,
    private val nickState: MutableState<String>,
    private val defaultNick: String,
    private val ttlState: MutableState<InviteTtl>,
    private val tierState: MutableState<RightsTier>,
    private val singleUseState: MutableState<Boolean>,
    private val generatedUrlState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val appSession = authSession.appSession as? MessengerClientAppSession
        val nodePrincipalId = authSession.connectionProfile?.nodePrincipalId?.value
        // Opening the admin client needs both values, and this early return leaves isCreatingState
        // untouched.
        if (appSession == null || nodePrincipalId == null) {
            errorState.value = "Not connected to server."
            return
        }
        isCreatingState.value = true
        errorState.value = null
        try {
            // A blank or whitespace-only nick falls back to defaultNick.
            val nick = nickState.value.trim().ifBlank { defaultNick }
            val payload = InvitePayload(
                listOf(
                    Contact(authSession.principalId, nick),
                ),
            )
            val rawPayload = WireCodec.pack(InvitePayload.serializer(), payload)
            // Expiry is in epoch seconds: 1,700,000,000,500 ms with a ttl of 3600 s gives
            // 1,700,000,000 + 3600 = 1,700,003,600.
            val expiresAtSeconds = Clock.System.now().toEpochMilliseconds() / 1000 + ttlState.value.seconds
            val client = appSession.openAdminClient(nodePrincipalId)
            if (client == null) {
                errorState.value = "Not connected to server."
                return
            }
            val code = try {
                client.createInvite(
                    tierState.value,
                    expiresAtSeconds,
                    rawPayload,
                    if (singleUseState.value) AdminAccessInviteUsage.ONE_TIME else AdminAccessInviteUsage.REUSABLE,
                ).code
            } finally {
                // The client is closed whether createInvite succeeds or throws, and a failing
                // close cannot replace the result.
                runCatching { client.close() }
            }
            val url = ContactInvite(payload, code).toInviteUrl()
            generatedUrlState.value = url
            clipboardManager.setText(AnnotatedString(url))
            onCopied()
            onDismiss()
        } catch (e: Exception) {
            errorState.value = e.message ?: "Failed to create invite."
        } finally {
            // This reset also runs when no client opens.
            isCreatingState.value = false
        }
    }
}
