/*
 * Builds a room's message page by sorting messages by timeline ascending, dropping some of them,
 * and mapping each survivor to a summary that records whether the current principal sent it.
 */
package net.sylerio.zetr.zetr

import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId

internal fun buildRoomMessagesPage(
    session: AuthenticatedSession,
    messages: List<GroupMessage>,
    oldestVisibleTimeline: Long,
): RoomMessagesPageState {
    val visible = messages
        .sortedWith(TimelineAscendingComparator())
        .filter {
            // Messages that update another message are left out, and a deleted message stays only
            // while its status is SENDING.
            it.body.updatesMessageId == MessageId.EMPTY &&
                (!it.isDeleted || it.status == GroupMessageStatus.SENDING)
        }
    val items = visible.map { message ->
        val isOwn = message.senderPrincipalId == session.principalId
        RoomMessageSummary(
            message.messageId,
            message.body.text,
            message.body.createdAt,
            isOwn,
            timelineAt(message),
            !isOwn && message.body.createdAt.toEpochMilliseconds() > oldestVisibleTimeline,
            if (isOwn) message.status.toDeliveryStatus() else null,
            null,
            isOwn && message.status == GroupMessageStatus.FAILED,
            message.body.attachments,
            message.body.pullBlockMeta(),
            message.editedAt,
            message.isDeleted,
        )
    }
    // hasOlderMessages checks the unfiltered input count against 500.
    return RoomMessagesPageState(
        messages = items,
        totalCount = items.size,
        hasOlderMessages = messages.size >= 500,
    )
}
