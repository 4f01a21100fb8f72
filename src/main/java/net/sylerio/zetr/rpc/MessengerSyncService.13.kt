package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlin.time.Instant
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.trace.ZetrTrace
import selnero.Group
import selnero.GroupInfoRequest
import selnero.GroupMessageStatus
import selnero.MessageAck
import selnero.MessageBody
import selnero.ReadReceipt
import selnero.ZePackage
import selnero.groupIdFromMetadata
import selnero.pack

class MessengerSyncService(
    private val context: MessengerSyncContext,
    private val traceOwner: String,
) {
    companion object {
        @Deprecated(
            "Use MessagesRepository.READ_MARKS_NAMESPACE",
            ReplaceWith("MessagesRepository.READ_MARKS_NAMESPACE"),
        )
        const val READ_MARKS_NAMESPACE: String = MessagesRepository.READ_MARKS_NAMESPACE

        /**
         * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is seven days.
         */
        private const val METADATA_REQUEST_RESET_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000L
        private const val MAX_METADATA_REQUEST_ATTEMPTS = 8
    }

    // Asks the sender for group metadata while the group still lacks an icon or a name,
    // with a growing delay between attempts and a cap on their number.
    private suspend fun maybeRequestGroupInfo(
        groups: GroupsRepository,
        group: Group,
        senderPrincipalId: BinaryData,
        body: MessageBody,
    ) {
        val metadataGroupId = body.groupIdFromMetadata() ?: return
        // Metadata that names a different group is ignored, so a request goes only for the group
        // this message belongs to.
        if (metadataGroupId != group.groupId) return
        // Either a missing icon or a blank name is enough to keep asking.
        if (group.icon != null && !group.name.isNullOrBlank()) return
        val now = Clock.System.now().toEpochMilliseconds()
        val lastAttemptMs = group.extensionData.metadataRequestLastAttemptMs()
        val attemptCount = group.extensionData.effectiveMetadataRequestAttemptCount(
            nowMs = now,
            resetIntervalMs = METADATA_REQUEST_RESET_INTERVAL_MS,
        )
        if (attemptCount >= MAX_METADATA_REQUEST_ATTEMPTS) return
        val retryIntervalMs = metadataRequestBackoffMs(attemptCount)
        // With no recorded attempt the first request goes out immediately. After that, each
        // request waits out the backoff for the current count.
        if (lastAttemptMs != null && (now - lastAttemptMs) < retryIntervalMs) {
            return
        }
        trace(
            "group-info request-attempt sender=${senderPrincipalId.toHex().take(8)} " +
                "group=${group.groupId.toHex().take(8)} attempt=${attemptCount + 1}",
        )
        val published = publishTo(
            recipient = senderPrincipalId,
            payload = GroupInfoRequest(groupId = group.groupId),
        )
        // The attempt is recorded only after a successful publish, so a failed publish uses up no
        // attempt and leaves the timestamp alone. The next incoming message can then retry at
        // once.
        if (!published) return
        groups.upsertGroup(
            group.copy(
                extensionData = group.extensionData.withMetadataRequestAttempt(
                    timestampMs = now,
                    attemptCount = (attemptCount + 1).coerceAtMost(MAX_METADATA_REQUEST_ATTEMPTS),
                ),
            ),
        )
    }

    private suspend fun publishTo(
        recipient: BinaryData,
        payload: ZePackage,
    ): Boolean {
        // Any failure becomes false instead of propagating, so callers only branch on the Boolean.
        val result = runCatching {
            trace(
                "publish type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)}",
            )
            context.clientSession.publish(
                ClientBlock(
                    contentType = 410,
                    applicationContentType = 411,
                    recipients = listOf(PrincipalId(recipient)),
                    payload = payload.pack(),
                ),
            )
        }
        if (result.isSuccess) {
            trace(
                "publish-ok type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)}",
            )
        }
        result.exceptionOrNull()?.let { throwable ->
            trace(
                "publish-failed type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)} error=${throwable.message}",
            )
        }
        return result.isSuccess
    }

    private suspend fun sendMessageAck(
        recipient: BinaryData,
        messageId: BinaryData,
        groupId: BinaryData,
    ): Boolean {
        trace(
            "ack send recipient=${recipient.toHex().take(8)} group=${groupId.toHex().take(8)} message=${messageId.toHex().take(8)}",
        )
        return publishTo(
            recipient,
            MessageAck(
                messageId = messageId,
                groupId = groupId,
            ),
        )
    }

    private suspend fun sendReadReceipt(
        recipient: BinaryData,
        messageId: BinaryData,
        groupId: BinaryData,
        readAt: Instant,
    ): Boolean = publishTo(
        recipient,
        ReadReceipt(
            messageId = messageId,
            groupId = groupId,
            readAt = readAt,
        ),
    )

    private suspend fun promoteOutgoingMessageStatus(
        tx: PersonalSelfStore.Transaction,
        messages: MessagesRepository,
        groupId: BinaryData,
        messageId: BinaryData,
        newStatus: GroupMessageStatus,
        pageIndexHint: Long? = null,
    ): Boolean {
        val message = messages.findMessage(tx, groupId, messageId, pageIndexHint) ?: return false
        // Only messages this owner sent get their status promoted. Incoming messages are left
        // unchanged.
        if (message.senderPrincipalId != context.ownerPrincipalId) return false
        // Known statuses only move forward; any other status just has to differ.
        val allowedTransition = when (newStatus) {
            // None of these sets contain READ, so a READ message is never moved back. A SENT or
            // DELIVERED message is never moved back to an earlier known status either. FAILED is
            // accepted, so a late confirmation overrides a failure.
            GroupMessageStatus.SENT -> message.status in setOf(
                GroupMessageStatus.QUEUED,
                GroupMessageStatus.SENDING,
                GroupMessageStatus.FAILED,
            )
            GroupMessageStatus.DELIVERED -> message.status in setOf(
                GroupMessageStatus.QUEUED,
                GroupMessageStatus.SENDING,
                GroupMessageStatus.SENT,
                GroupMessageStatus.FAILED,
            )
            GroupMessageStatus.READ -> message.status in setOf(
                GroupMessageStatus.QUEUED,
                GroupMessageStatus.SENDING,
                GroupMessageStatus.SENT,
                GroupMessageStatus.DELIVERED,
                GroupMessageStatus.FAILED,
            )
            else -> message.status != newStatus
        }
        if (!allowedTransition) return false
        messages.replace(tx, message.copy(status = newStatus), pageIndexHint)
        trace(
            "message-status group=${groupId.toHex().take(8)} message=${messageId.toHex().take(8)} ${message.status}->$newStatus",
        )
        // True only when the status actually changed and was stored. A repeated or backward status
        // returns false.
        return true
    }

    /**
     * Every line carries the owner, so traces from several sessions can be told apart.
     */
    private fun trace(message: String) {
        ZetrTrace.log("messenger-sync", "owner=$traceOwner $message")
    }
}
