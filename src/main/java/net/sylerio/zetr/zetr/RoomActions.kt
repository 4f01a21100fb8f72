package net.sylerio.zetr.zetr

import kotlin.time.Instant
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import selnero.Attachment
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageBody
import selnero.MessageId
import selnero.PullBlockMeta

/** Where a message stands in the room's timeline: when it was written. */
internal fun timelineAt(message: GroupMessage): Instant = message.body.createdAt

/** The pull-block upload a message's attachment was sent as, from its metadata; null when it has none. */
internal fun MessageBody.pullBlockMeta(): PullBlockMeta? =
    metadata[PullBlockMeta.METADATA_KEY]?.let { WireCodec.unpack(PullBlockMeta.serializer(), it) }

/** The timeline row of a message, as the room's page shows it (read, not unread). */
internal fun GroupMessage.toRoomMessageSummary(principalId: PrincipalId): RoomMessageSummary {
    val isOwn = senderPrincipalId == principalId
    return RoomMessageSummary(
        id = messageId,
        text = body.text,
        sentAt = body.createdAt,
        isMine = isOwn,
        timelineAt = timelineAt(this),
        deliveryStatus = if (isOwn) status.toDeliveryStatus() else null,
        canRetry = isOwn && status == GroupMessageStatus.FAILED,
        attachments = body.attachments,
        pullBlockMeta = body.pullBlockMeta(),
        editedAt = editedAt,
        isDeleted = isDeleted,
    )
}

/** Sends a message to the group; null when it could not be prepared (no text, unknown group, no server). */
internal suspend fun appendLocalMessage(
    session: AuthenticatedSession,
    groupId: GroupId,
    text: String,
    attachment: Attachment?,
    pullBlockMeta: PullBlockMeta?,
): GroupMessage? =
    (session.appSession as? MessengerClientAppSession)?.appendGroupMessage(groupId.value, text, attachment, pullBlockMeta)

/** Replaces the text of an own message; empty text deletes it. */
internal suspend fun updateLocalMessage(
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
    replacementText: String,
): Boolean =
    (session.appSession as? MessengerClientAppSession)?.updateGroupMessage(groupId.value, messageId.value, replacementText) ?: false

/** Queues a failed own message again; null when there is no such failed message. */
internal suspend fun retryLocalMessage(
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
): GroupMessage? =
    (session.appSession as? MessengerClientAppSession)?.retryGroupMessage(groupId.value, messageId.value)

/** Has the screens that show [group] read it again after a send. */
internal fun syncGroup(session: AuthenticatedSession, group: GroupSummary) {
    (session.appSession as? ManagedMessengerClientAppSession)?.bumpMessengerVersion()
}

internal suspend fun AuthenticatedSession.saveGroupDraft(groupId: GroupId, text: String) {
    (appSession as? MessengerClientAppSession)?.saveGroupDraft(groupId, text)
}

internal suspend fun AuthenticatedSession.loadGroupDraft(groupId: GroupId): String? =
    (appSession as? MessengerClientAppSession)?.loadGroupDraft(groupId)
