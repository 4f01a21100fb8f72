/*
 * Passes the group id, message id and new text to the edit callback, and discards any failure.
 */
package net.sylerio.zetr.zetr

import selnero.GroupId
import selnero.MessageId

internal suspend fun updateGroupMessage(
    onUpdateMessage: suspend (GroupId, MessageId, String) -> Unit,
    group: GroupSummary,
    editing: RoomMessageSummary,
    newText: String
) {
    runCatching {
        onUpdateMessage(group.id, editing.id, newText)
    }
}
