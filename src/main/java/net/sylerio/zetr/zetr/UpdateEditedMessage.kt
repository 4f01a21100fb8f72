/*
 * Forwards new text for a message in a group to the update callback; any exception it throws is
 * caught and discarded.
 */
package net.sylerio.zetr.zetr

import selnero.GroupId
import selnero.MessageId

internal suspend fun updateEditedMessage(
    onUpdateMessage: suspend (GroupId, MessageId, String) -> Unit,
    group: GroupSummary,
    editing: RoomMessageSummary,
    newText: String,
) {
    runCatching {
        onUpdateMessage(group.id, editing.id, newText)
    }
}
