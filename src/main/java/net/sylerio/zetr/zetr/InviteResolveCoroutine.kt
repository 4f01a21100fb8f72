/*
 * Resolves an invite code off the main thread and merges the returned contacts into the caller's
 * Compose state: the selection, the resolved-contact list and the highlight. It then resets the
 * invite input and hands the contacts to a publishing callback in a separately launched coroutine.
 * A flag marks the resolve as in flight, and a second flag marks the publish. If anything throws
 * before the publish starts, only the entries this call added are rolled back.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import selnero.Contact

internal suspend fun inviteResolveCoroutine(
    selectedContactIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    inviteResolutionInFlight: androidx.compose.runtime.MutableState<Boolean>,
    code: String,
    session: AuthenticatedSession,
    inviteError: androidx.compose.runtime.MutableState<String?>,
    resolvedInviteContacts: androidx.compose.runtime.snapshots.SnapshotStateList<Contact>,
    highlightedContactId: androidx.compose.runtime.MutableState<String?>,
    inviteDraft: androidx.compose.runtime.MutableState<String>,
    inviteExpanded: androidx.compose.runtime.MutableState<Boolean>,
    invitePersistInFlight: androidx.compose.runtime.MutableState<Boolean>,
    onContactsResolved: suspend (List<Contact>) -> Unit
) {
    inviteResolutionInFlight.value = true
    // These lists record only what this call added, so a rollback never removes contacts that were
    // selected or resolved before it.
    val addedSelectedIds = mutableListOf<String>()
    val addedResolvedContacts = mutableListOf<Contact>()
    try {
            val resolution = withContext(Dispatchers.Default) {
                resolveInviteForSession(code, session)
            }
            // A resolution error is reported without touching any state; the return still passes
            // through the finally block, which clears the in-flight flag.
            if (resolution.errorMessage != null) {
                inviteError.value = resolution.errorMessage
                traceHomeUi("invite-resolve failed reason=${resolution.errorMessage}")
                return
            }

            traceHomeUi("invite-resolve ok contacts=${resolution.contacts.joinToString { it.displayName }}")
            for (contact in resolution.contacts) {
                val contactId = contactKey(contact)
                // Duplicates are skipped. For example, if the invite yields contacts A and B and A
                // is already selected, only B is appended and recorded.
                if (contactId !in selectedContactIds) {
                    selectedContactIds += contactId
                    addedSelectedIds += contactId
                }
                if (resolvedInviteContacts.none { contactKey(it) == contactId }) {
                    resolvedInviteContacts += contact
                    addedResolvedContacts += contact
                }
                // Each iteration overwrites the highlight, so it ends on the last contact returned
                // (B in the example above).
                highlightedContactId.value = contactId
            }
            inviteDraft.value = ""
            inviteError.value = null
            inviteExpanded.value = false
            // The publish flag is raised here, before launching, so the UI sees it at once; the
            // launched job's finally block lowers it.
            invitePersistInFlight.value = resolution.contacts.isNotEmpty()
            // The resolve flag drops before the publish starts, and yield lets the UI react to
            // these state changes before publishing is launched.
            inviteResolutionInFlight.value = false
            yield()
            if (resolution.contacts.isNotEmpty()) {
                // Publishing runs in its own scope so it outlives this job.
                CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
                    try {
                        onContactsResolved(resolution.contacts)
                    } catch (error: Throwable) {
                        inviteError.value = error.message ?: "Invite acceptance could not be published."
                        traceHomeUi("invite-resolve postprocess-failed error=${error.message}")
                    } finally {
                        invitePersistInFlight.value = false
                    }
                }
            }
    } catch (error: Throwable) {
        inviteError.value = error.message ?: "Invite code could not be processed."
        traceHomeUi("invite-resolve crashed error=${error.message}")
        // This undoes only what this call added. In the example above, B is removed and A stays
        // selected.
        addedSelectedIds.forEach { selectedContactIds.remove(it) }
        addedResolvedContacts.forEach { contact ->
            val contactId = contactKey(contact)
            resolvedInviteContacts.removeAll { contactKey(it) == contactId }
        }
        // If the highlight pointed at a removed contact, it moves to the last remaining selection,
        // or null if none are left.
        if (highlightedContactId.value in addedSelectedIds) {
            highlightedContactId.value = selectedContactIds.lastOrNull()
        }
    } finally {
        inviteResolutionInFlight.value = false
    }
}
