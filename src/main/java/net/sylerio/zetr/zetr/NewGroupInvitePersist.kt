package net.sylerio.zetr.zetr

import selnero.Contact

/**
 * Persists contacts from a resolved invite, reports a failure as the invite error and
 * always clears the in-flight flag.
 */
internal suspend fun persistResolvedInviteContacts(
    resolution: InviteContactResolution,
    onContactsResolved: suspend (List<Contact>) -> Unit,
    setInviteError: (String) -> Unit,
    setInvitePersistInFlight: (Boolean) -> Unit,
) {
    traceHomeUi("invite-persist job-start contacts=" + resolution.contacts.size)
    try {
        // A failing save becomes invite error text instead of propagating to the caller.
        runCatching { onContactsResolved(resolution.contacts) }
            .onFailure {
                // A failure without a message falls back to this fixed text.
                setInviteError(it.message ?: "Contact could not be saved.")
                traceHomeUi("invite-persist failed error=" + it.message)
            }
    } finally {
        // Inside finally, so the in-flight flag is cleared on every exit path.
        setInvitePersistInFlight(false)
        traceHomeUi("invite-persist job-end contacts=" + resolution.contacts.size)
    }
}
