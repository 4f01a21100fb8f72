/*
 * Starts a retry of one local message in the given scope without suspending the caller, and
 * touches UI state only when the retry gives a non-null result.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import selnero.Contact
import selnero.GroupId
import selnero.MessageId

/** Launches local retry and refreshes displayed room state after a successful retry. */
fun launchRetryLocalMessage(
    scope: CoroutineScope,
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
) {
    scope.launch {
        // A null retry result skips both the group reload and the counter bump.
        retryLocalMessage(session, groupId, messageId)?.let {
            refreshDisplayedGroups(session, mutableContacts, groups)
            // This runs only after refreshDisplayedGroups has finished in the same coroutine, so
            // the counter changes after the group list has been reloaded.
            messageRefreshToken.value = messageRefreshToken.value + 1
        }
    }
}
