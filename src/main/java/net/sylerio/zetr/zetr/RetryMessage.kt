/*
 * Passes one message's group and message ids to the supplied retry handler.
 */
package net.sylerio.zetr.zetr

import selnero.GroupId
import selnero.MessageId

internal suspend fun retryMessage(
    onRetryMessage: suspend (GroupId, MessageId) -> Unit,
    group: GroupSummary,
    message: RoomMessageSummary,
) {
    onRetryMessage(group.id, message.id)
}
