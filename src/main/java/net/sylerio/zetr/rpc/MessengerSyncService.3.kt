package net.sylerio.zetr.rpc

import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec
import selnero.Attachment
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageBody
import selnero.MessageId
import selnero.PullBlockMeta

class MessengerSyncService(
    val context: MessengerSyncContext,
) {
    companion object

    /**
     * Builds a draft without sending it. Returns null when there is nothing to send or the group
     * cannot be resolved, so callers cannot tell these cases apart.
     */
    suspend fun prepareOutgoing(
        groupId: BinaryData,
        text: String,
        attachment: Attachment?,
        pullBlockMeta: PullBlockMeta? = null,
        updatesMessageId: MessageId = MessageId.EMPTY,
    ): OutgoingMessageDraft? {
        // Whitespace-only text counts as empty, and the trimmed form is what gets stored.
        val trimmed = text.trim()
        // Nothing to send unless there is text, an attachment or a message being updated.
        val isUpdate = updatesMessageId != MessageId.EMPTY
        if (trimmed.isBlank() && attachment == null && !isUpdate) return null
        val now = Clock.System.now()
        val (group, recipients) = resolveOutgoingGroup(groupId)
        if (group == null) {
            trace("prepare-outgoing group=${groupId.toHex().take(8)} NOT FOUND — aborting send")
            return null
        }

        trace("prepare-outgoing group=${groupId.toHex().take(8)} recipients=${recipients.size} recipientIds=${recipients.joinToString { it.toHex().take(8) }}")
        val extras = if (pullBlockMeta != null)
            mapOf("pull" to WireCodec.pack(PullBlockMeta.serializer(), pullBlockMeta))
        else
            emptyMap()
        // Every draft gets a new random id, even an update; the edited message is referenced only
        // through updatesMessageId.
        val body = MessageBody(
            trimmed,
            MessageId.random(),
            attachments = listOfNotNull(attachment),
            extras = extras,
            createdAt = now,
            updatesMessageId = updatesMessageId,
        )
        // A message with no recipients is never sent anywhere, so it is marked
        // SENT instead of being left queued.
        val status = if (recipients.isEmpty()) GroupMessageStatus.SENT else GroupMessageStatus.QUEUED
        // Uses the same timestamp as the body's createdAt.
        val message = GroupMessage(groupId, context.ownerPrincipalId, body, status, now)
        return OutgoingMessageDraft(
            message = message,
            group = group,
            recipients = recipients,
        )
    }

}
