/*
 * Adapter that takes the contact list first and forwards it with the mutable list, session and
 * snackbar host, adding no logic of its own.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Contact

/**
 * Persists the resolved contacts via persistResolvedContactsOrRollback.
 */
internal suspend fun persistContactsOrRollback(
    contacts: List<Contact>,
    mutableContacts: SnapshotStateList<Contact>,
    session: AuthenticatedSession,
    snackbarHostState: SnackbarHostState,
) {
    // The contacts are passed as resolvedContacts without filtering or checking here.
    persistResolvedContactsOrRollback(
        mutableContacts = mutableContacts,
        session = session,
        snackbarHostState = snackbarHostState,
        resolvedContacts = contacts,
    )
}
