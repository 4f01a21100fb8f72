package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Group
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageBody
import selnero.MessageId
import selnero.activeParticipantIdsExcluding

class MessengerSyncService(private val context: MessengerSyncContext) {
    companion object {
        @Deprecated(
            "Use MessagesRepository.READ_MARKS_NAMESPACE",
            ReplaceWith("MessagesRepository.READ_MARKS_NAMESPACE"),
        )
        const val READ_MARKS_NAMESPACE = "zetr.read_marks"
        const val EXT_META_REQUEST_ATTEMPT_COUNT = "messenger.meta_request.attempt_count"
        const val EXT_META_REQUEST_LAST_ATTEMPT_MS = "messenger.meta_request.last_attempt_ms"
        const val OUTGOING_GROUP_RESOLVE_RETRY_COUNT = 20
        const val OUTGOING_GROUP_RESOLVE_RETRY_DELAY_MS = 100L
        const val META_REQUEST_MAX_ATTEMPTS = 8
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        const val META_REQUEST_RESET_AFTER_MS = 7L * 24L * 60L * 60L * 1_000L
        const val QUEUED_OUTBOX_RECOVERY_FAILURE_REASON = "Pending send queue was interrupted. Retry to resend."
        const val QUEUED_OUTBOX_RECOVERY_MAX_AGE_MS = 60_000L
    }

    private var sharedStore: PersonalSelfStore? = null
    private var storeClosed = false
    private val traceOwner = context.ownerPrincipalId.toHex().take(8)
    private val drainOutboxMutex = Mutex()
    private val storeLock = Mutex()

    private fun readMarkName(groupId: BinaryData): String = encodeToBase64Url(groupId.toByteArray())

    private suspend fun resolveOutgoingRecipients(groupId: BinaryData): List<PrincipalId> =
        resolveOutgoingGroup(groupId).second

    /**
     * Resolve the group used for an outgoing send and its active recipients.
     *
     * The lookup is retried briefly while the group is missing, or while it lists
     * remote members or participants but yields no active recipients.
     */
    private suspend fun resolveOutgoingGroup(groupId: BinaryData): Pair<Group?, List<PrincipalId>> {
        // One initial lookup plus OUTGOING_GROUP_RESOLVE_RETRY_COUNT retries, 21 in all, with up
        // to 20 pauses of 100 ms, so about 2 s of waiting at most.
        repeat(OUTGOING_GROUP_RESOLVE_RETRY_COUNT + 1) { attempt ->
            val group = withStore { store ->
                store.allGroupObjects()
                    .mapNotNull { it.asGroup() }
                    .firstOrNull { it.groupIdBytes.contentEquals(groupId.toByteArray()) }
            }
            if (group != null) {
                // The owner is excluded and duplicates are dropped, so each remote principal
                // appears once.
                val recipients = group.activeParticipantIdsExcluding(context.ownerPrincipalId).distinct()
                if (recipients.isNotEmpty()) {
                    return group to recipients
                }
                // Members other than the owner exist but none is active yet, so the lookup is
                // retried. A group holding only the owner returns at once with no recipients.
                val hasRemoteHints = group.memberPrincipalIds.any { it != context.ownerPrincipalId } ||
                    group.participants.any { it.principalId != context.ownerPrincipalId }
                if (!hasRemoteHints) {
                    return group to emptyList()
                }
            }
            // No pause follows the final attempt.
            if (attempt < OUTGOING_GROUP_RESOLVE_RETRY_COUNT) {
                delay(OUTGOING_GROUP_RESOLVE_RETRY_DELAY_MS)
            }
        }
        // The group was never found, so the caller gets no group and no recipients.
        return null to emptyList()
    }

    /** Persist one locally initiated group message; returns null for blank text. */
    suspend fun appendOutgoingMessage(groupId: BinaryData, text: String): GroupMessage? {
        // The trimmed text is what gets stored; whitespace-only input yields null.
        val body = text.trim()
        if (body.isBlank()) return null
        val now = Clock.System.now()
        val recipients = resolveOutgoingRecipients(groupId)
        trace(
            "append-outgoing group=${groupId.toHex().take(8)} recipients=${recipients.size} " +
                "recipientIds=${recipients.joinToString { it.toHex().take(8) }}",
        )
        val message = GroupMessage(
            groupId = groupId,
            authorPrincipalId = context.ownerPrincipalId,
            body = MessageBody(
                text = body,
                messageId = MessageId.random(),
                createdAt = now,
            ),
            status = if (recipients.isEmpty()) {
                // With no one to deliver to, the message is final at once; otherwise it waits in
                // the queue.
                GroupMessageStatus.SENT
            } else {
                GroupMessageStatus.QUEUED
            },
            displayedAt = now,
        )
        try {
            withStore { store ->
                store.installGroupMessage(
                    message = message,
                    updatedAt = message.displayedAt,
                    recipientPrincipalIds = recipients,
                )
                // Marks the group read up to this message, so the author's own send is covered by
                // the read mark.
                store.markGroupRead(
                    groupId = message.groupId,
                    messageId = message.messageId,
                    updatedAt = message.displayedAt,
                )
            }
        } catch (error: Throwable) {
            trace(
                "append-outgoing failed group=${groupId.toHex().take(8)} " +
                    "message=${message.messageId.toHex().take(8)} error=${error.message}",
            )
            // A failed store write is not rethrown; the caller gets whatever reconciliation
            // returns.
            val reconciled = reconcileOutgoingMessage(
                groupId = groupId,
                message = message,
                recipients = recipients,
            )
            return reconciled
        }
        trace(
            "append-outgoing ok group=${groupId.toHex().take(8)} " +
                "message=${message.messageId.toHex().take(8)} status=${message.status}",
        )
        return message
    }

}
