/*
 * Retries one local message. Only when retryLocalMessage returns non-null does it reload the
 * displayed groups and then bump the message refresh counter.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Contact
import selnero.GroupId
import selnero.MessageId

internal suspend fun retryAndRefreshGroups(
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
) {
    if (retryLocalMessage(session, groupId, messageId) != null) {
        refreshDisplayedGroups(session, mutableContacts, groups)
        // Incrementing gives the token a new value, for example 3 to 4, so Compose readers of this
        // state are notified.
        messageRefreshToken.value += 1
    }
}
