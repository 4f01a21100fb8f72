package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Attachment
import selnero.GroupId
import selnero.PullBlockMeta

/**
 * Appends a local message to its group, moves the group to the top of the list
 * and bumps the message refresh token.
 */
internal suspend fun appendLocalGroupMessage(
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
    groupId: GroupId,
    text: String,
    attachment: Attachment?,
    pullBlockMeta: PullBlockMeta?,
): RoomMessageSummary? {
    val serverMessage = appendLocalMessage(session, groupId, text, attachment, pullBlockMeta)
    // A null result leaves the list and the refresh token untouched, and the function then returns
    // null.
    if (serverMessage != null) {
        val idx = groups.indexOfFirst { it.id == groupId }
        if (idx >= 0) {
            val updated = groups[idx].withLastMessage(serverMessage, session.principalId)
            // Removing and then inserting at 0 moves the group to the top, and the other groups
            // keep their order.
            groups.removeAt(idx)
            groups.add(0, updated)
        }
        // The token is bumped even when the group is not in the list.
        messageRefreshToken.value = messageRefreshToken.value + 1
    }
    return serverMessage?.toRoomMessageSummary(session.principalId)
}
