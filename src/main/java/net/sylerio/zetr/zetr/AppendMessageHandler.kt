/*
 * Stores a local message and, only when that succeeds, moves its group to the top of the
 * Compose-observed list and bumps the refresh counter before returning a display summary.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Attachment
import selnero.GroupId
import selnero.PullBlockMeta

/**
 * Appends a local message, moves the room to the top, and bumps refresh state.
 */
suspend fun appendMessageSummary(
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
    groupId: GroupId,
    text: String,
    attachment: Attachment,
    pullBlockMeta: PullBlockMeta?,
): RoomMessageSummary? {
    // A null result returns early, so the group list and refresh token stay unchanged.
    val message = appendLocalMessage(
        session = session,
        groupId = groupId,
        text = text,
        attachment = attachment,
        pullBlockMeta = pullBlockMeta,
    ) ?: return null
    val groupIndex = groups.indexOfFirst { it.id == groupId }
    if (groupIndex >= 0) {
        val updated = groups[groupIndex].withLastMessage(message, session.principalId)
        // Removing before inserting at 0 moves the group to the top: a group at index 3 lands at
        // 0, and the groups formerly at 0–2 shift to 1–3.
        groups.removeAt(groupIndex)
        groups.add(0, updated)
    }
    messageRefreshToken.value = messageRefreshToken.value + 1
    return message.toRoomMessageSummary(session.principalId)
}
