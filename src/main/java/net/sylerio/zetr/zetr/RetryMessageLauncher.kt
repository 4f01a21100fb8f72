/*
 * Starts retryAndRefreshGroups in a new coroutine of the receiving scope, so non-suspending
 * callers can trigger a retry.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import selnero.Contact
import selnero.GroupId
import selnero.MessageId

internal fun CoroutineScope.launchRetryMessage(
    session: AuthenticatedSession,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
    groupId: GroupId,
    messageId: MessageId,
) {
    // launch returns immediately and the retry runs later, cancelled along with the scope. The
    // returned Job is discarded, so the caller gets no result or error back.
    launch {
        retryAndRefreshGroups(
            session = session,
            groupId = groupId,
            messageId = messageId,
            mutableContacts = mutableContacts,
            groups = groups,
            messageRefreshToken = messageRefreshToken,
        )
    }
}
