/*
 * Bundles the observable contact list, session and snackbar host, so that callers can persist an
 * updated contact list with one suspend call. That call is passed straight to
 * persistResolvedContactsOrRollback.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Contact

internal class ResolvedContactsPersister(
    private val mutableContacts: SnapshotStateList<Contact>,
    private val session: AuthenticatedSession,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke(updatedContacts: List<Contact>) {
        persistResolvedContactsOrRollback(
            mutableContacts,
            session,
            snackbarHostState,
            updatedContacts,
        )
    }
}
