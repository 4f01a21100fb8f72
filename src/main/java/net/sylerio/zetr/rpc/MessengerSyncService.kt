/*
 * Moves messenger traffic between the client session and a lazily opened personal store, and
 * mirrors changes into a device-local cache when one is present. Outgoing text is resolved against
 * its group and built into a draft by prepareOutgoing, sent per recipient by publishDraft, and
 * then recorded by persistDraft; queued entries are retried later by drainOutbox. Inbound blocks
 * go through persistInboundDelivery, which decodes the package and dispatches chat messages, acks,
 * read receipts, and group-info requests or snapshots, replying with acks and occasional metadata
 * requests. All store access goes through withStore, which shares one store instance guarded by
 * storeLock, resets it once on recoverable connection errors, and refuses work after close.
 * drainOutbox and reconcileLocalState hold the same mutex, so they never overlap.
 */
package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.trace.ZetrTrace
import selnero.Attachment
import selnero.Group
import selnero.GroupId
import selnero.GroupInfoRequest
import selnero.GroupInfoSnapshot
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageAck
import selnero.MessageBody
import selnero.MessageId
import selnero.P2PMessage
import selnero.PullBlockMeta
import selnero.ReadReceipt
import selnero.ZePackage
import selnero.activeParticipantIdsExcluding
import selnero.applyInboundMetadataHintForOwner
import selnero.asDirectRoom
import selnero.bootstrapAdminParticipants
import selnero.canAdminister
import selnero.governanceParticipants
import selnero.groupIdFromMetadata
import selnero.groupMembersFromMetadata
import selnero.groupTitleFromMetadata
import selnero.isDirectRoom
import selnero.mergeGroupInfoSnapshotForOwner
import selnero.messengerSenderDisplayNameMetadata
import selnero.messengerWireMetadata
import selnero.p2pGroupIdFor
import selnero.pack
import selnero.senderDisplayNameFromMetadata
import selnero.unpackZePackage
import selnero.withDirectPeerDisplayNameHint
import selnero.withGovernanceParticipants

/**
 * Upper bound for each single publish in publishDraft and drainOutbox. A publish still running
 * after 8 seconds is cancelled by withTimeout, and the surrounding runCatching turns that timeout
 * into a failure for that recipient.
 */
internal val MESSENGER_PUBLISH_TIMEOUT = 8.seconds

/**
 * Decides whether withStore may reset the shared store and run its block again. Cancellation is
 * never treated as recoverable, so a cancelled coroutine is not retried. Otherwise the throwable's
 * message and its direct cause's message are joined and searched case-insensitively for a few
 * fixed connection-loss phrases. A throwable with neither message gives an empty string and is not
 * recoverable.
 */
internal fun Throwable.isRecoverableStoreFailure(): Boolean {
    if (this is CancellationException) return false
    // The two messages are joined by one space only when both are present. For example, "query
    // failed" with a cause of "Broken pipe" becomes "query failed Broken pipe", which then matches
    // below.
    val message = buildString {
        this@isRecoverableStoreFailure.message?.let { append(it) }
        cause?.message?.let {
            if (isNotEmpty()) append(' ')
            append(it)
        }
    }
    return message.contains("no more data available", ignoreCase = true) ||
        message.contains("connection is not available: CLOSED", ignoreCase = true) ||
        message.contains("broken pipe", ignoreCase = true) ||
        message.contains("eof", ignoreCase = true)
}

/**
 * Returns the later of the two instants; on a tie the first argument is returned.
 */
internal fun newerOf(first: Instant, second: Instant): Instant = if (first >= second) first else second

/**
 * Trims the name and maps null or blank to null. For example, "  Team  " gives "Team" and "   "
 * gives null, so callers get either a trimmed non-empty title or null.
 */
internal fun normalizeGroupName(name: String?): String? = name?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Delay before the next group-info request, doubling from 30 s per attempt: attemptCount 0 gives
 * 30 000 ms, 1 gives 60 000 ms and 3 gives 240 000 ms. Negative counts are treated as 0 and counts
 * above 10 as 10, where 30 000 shifted left by 10 is 30 720 000 ms. The result is capped at 86 400
 * 000 ms.
 */
internal fun metadataRequestBackoffMs(attemptCount: Int): Long {
    val safeAttemptCount = attemptCount.coerceIn(0, 10)
    return (30_000L shl safeAttemptCount)
        .coerceAtMost(86_400_000L)
}

/**
 * Reads the last request time, stored in a group's extension data as a UTF-8 decimal string. A
 * missing entry or text that does not parse as a Long yields null.
 */
internal fun Map<String, BinaryData>.metadataRequestLastAttemptMs(): Long? =
    this[MessengerSyncService.EXT_META_REQUEST_LAST_ATTEMPT_MS]?.toByteArray()?.decodeToString()?.toLongOrNull()

/**
 * Uses the same encoding as the last-attempt entry; a missing or unparsable count reads as 0.
 */
private fun Map<String, BinaryData>.metadataRequestAttemptCount(): Int =
    this[MessengerSyncService.EXT_META_REQUEST_ATTEMPT_COUNT]?.toByteArray()?.decodeToString()?.toIntOrNull() ?: 0

/**
 * Resets the attempt counter once enough time has passed since the last request; with no recorded
 * last attempt, the stored count is used as is. Example with resetAfterMs of 604 800 000: a last
 * attempt at 1 000 and now at 604 801 000 give a gap of exactly 604 800 000, so the result is 0.
 * One millisecond earlier, the stored count is returned. A clock that went backwards gives a
 * negative gap and keeps the stored count.
 */
internal fun Map<String, BinaryData>.effectiveMetadataRequestAttemptCount(
    nowMs: Long,
    resetAfterMs: Long,
): Int {
    val lastAttemptMs = metadataRequestLastAttemptMs() ?: return metadataRequestAttemptCount()
    return if (nowMs - lastAttemptMs >= resetAfterMs) {
        0
    } else {
        metadataRequestAttemptCount()
    }
}

/**
 * Records one group-info request attempt by writing both extension entries as decimal UTF-8
 * strings, overwriting any earlier values and keeping all other entries. A new map is returned and
 * the receiver map is left as it was.
 */
internal fun Map<String, BinaryData>.withMetadataRequestAttempt(
    attemptedAtMs: Long,
    attemptCount: Int,
): Map<String, BinaryData> =
    this +
        (MessengerSyncService.EXT_META_REQUEST_LAST_ATTEMPT_MS to BinaryData.fromUtf8(attemptedAtMs.toString())) +
        (MessengerSyncService.EXT_META_REQUEST_ATTEMPT_COUNT to BinaryData.fromUtf8(attemptCount.toString()))

/**
 * Drops both request-tracking entries, so the next request starts from a zero count with no
 * backoff. applyGroupInfoSnapshot calls this once a snapshot has been merged.
 */
internal fun Map<String, BinaryData>.withoutMetadataRequestState(): Map<String, BinaryData> =
    this - MessengerSyncService.EXT_META_REQUEST_LAST_ATTEMPT_MS - MessengerSyncService.EXT_META_REQUEST_ATTEMPT_COUNT

/**
 * Each instance keeps one lazily opened PersonalSelfStore for all of its operations and can do no
 * store work after close.
 */
class MessengerSyncService(internal val context: MessengerSyncContext) {
    companion object {
        @Deprecated(
            "Use MessagesRepository.READ_MARKS_NAMESPACE",
            ReplaceWith("MessagesRepository.READ_MARKS_NAMESPACE"),
        )
        const val READ_MARKS_NAMESPACE = MessagesRepository.READ_MARKS_NAMESPACE
        const val EXT_META_REQUEST_ATTEMPT_COUNT = "messenger.meta_request.attempt_count"
        const val EXT_META_REQUEST_LAST_ATTEMPT_MS = "messenger.meta_request.last_attempt_ms"
        /**
         * With 20 retries at 100 ms, resolveOutgoingGroup performs up to 21 lookups and spends up
         * to about 2 seconds in delays before giving up.
         */
        const val OUTGOING_GROUP_RESOLVE_RETRY_COUNT = 20
        const val OUTGOING_GROUP_RESOLVE_RETRY_DELAY_MS = 100L
        const val META_REQUEST_MAX_ATTEMPTS = 8
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604 800 000.
         */
        const val META_REQUEST_RESET_AFTER_MS = 7L * 24L * 60L * 60L * 1_000L
        const val QUEUED_OUTBOX_RECOVERY_FAILURE_REASON = "Pending send queue was interrupted. Retry to resend."
        const val QUEUED_OUTBOX_RECOVERY_MAX_AGE_MS = 60_000L

        /**
         * Same values as META_REQUEST_RESET_AFTER_MS and META_REQUEST_MAX_ATTEMPTS;
         * maybeRequestGroupInfo reads these private copies.
         */
        private const val METADATA_REQUEST_RESET_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000L
        private const val MAX_METADATA_REQUEST_ATTEMPTS = 8
    }

    /**
     * Null before the first store call, after resetSharedStore and after close; it is only read or
     * written while storeLock is held.
     */
    private var sharedStore: PersonalSelfStore? = null
    /**
     * Set once by close and never cleared, so every later getSharedStore call fails its check with
     * IllegalStateException.
     */
    private var storeClosed = false
    /**
     * First 8 hex characters of the owner's principal id, prefixed to every trace line.
     */
    private val traceOwner = context.ownerPrincipalId.toHex().take(8)
    /**
     * Held for the whole of drainOutbox and reconcileLocalState, so the two never run at the same
     * time on one instance. Two overlapping drainOutbox calls run one after the other.
     */
    private val drainOutboxMutex = Mutex()
    /**
     * Guards sharedStore and storeClosed. It is held only while the store is swapped or created,
     * never while a store operation runs.
     */
    private val storeLock = Mutex()

    /**
     * Key of a group's entry in the read-marks namespace: the raw group id bytes encoded as
     * URL-safe Base64, so the same group always maps to the same key.
     */
    internal fun readMarkName(groupId: BinaryData): String = encodeToBase64Url(groupId.toByteArray())

    /**
     * Drops the group and keeps only the recipient list, with the same retry wait as
     * resolveOutgoingGroup. A group that is never resolved gives an empty list.
     */
    private suspend fun resolveOutgoingRecipients(groupId: BinaryData): List<PrincipalId> =
        resolveOutgoingGroup(groupId).second

    /**
     * Resolve the group used for an outgoing send and its active recipients.
     *
     * The lookup is retried briefly while the group is missing, or while it lists
     * remote members or participants but yields no active recipients.
     */
    private suspend fun resolveOutgoingGroup(groupId: BinaryData): Pair<Group?, List<PrincipalId>> {
        // Makes 21 passes in total: the first lookup plus OUTGOING_GROUP_RESOLVE_RETRY_COUNT
        // retries. Each pass reads the store afresh, so a group stored in the meantime is picked
        // up.
        repeat(OUTGOING_GROUP_RESOLVE_RETRY_COUNT + 1) { attempt ->
            val group = withStore { store -> store.findOutgoingGroup(groupId) }
            if (group != null) {
                // Recipients are the active participants other than the owner, deduplicated, so a
                // principal listed twice is published to once.
                val recipients = group.activeParticipantIdsExcluding(context.ownerPrincipalId).distinct()
                if (recipients.isNotEmpty()) {
                    return group to recipients
                }
                // A group whose member and participant lists name only the owner is self-only. It
                // is returned at once with no recipients instead of waiting through the retries.
                val hasRemoteHints = group.memberPrincipalIds.any { it != context.ownerPrincipalId } ||
                    group.participants.any { it.principalId != context.ownerPrincipalId }
                if (!hasRemoteHints) {
                    return group to emptyList()
                }
            }
            // No delay follows the final pass, so the worst case is 20 waits of 100 ms.
            if (attempt < OUTGOING_GROUP_RESOLVE_RETRY_COUNT) {
                delay(OUTGOING_GROUP_RESOLVE_RETRY_DELAY_MS)
            }
        }
        // Reached when the group was never found, or when every pass still saw remote members or
        // participants without an active recipient. In both cases the group is reported as null,
        // which makes prepareOutgoing abort the send.
        return null to emptyList()
    }

    /** Persist one locally initiated group message; returns null for blank text. */
    suspend fun appendOutgoingMessage(groupId: BinaryData, text: String): GroupMessage? {
        // Surrounding whitespace is removed before storing, so "  hi " is saved as "hi".
        // Whitespace-only text returns null without touching the store.
        val body = text.trim()
        if (body.isBlank()) return null
        val now = Clock.System.now()
        // Recipients are resolved before the message is built because their count decides its
        // initial status.
        val recipients = resolveOutgoingRecipients(groupId)
        trace(
            "append-outgoing group=${groupId.toHex().take(8)} recipients=${recipients.size} " +
                "recipientIds=${recipients.joinToString { it.toHex().take(8) }}",
        )
        val message = GroupMessage(
            groupId = GroupId(groupId),
            senderPrincipalId = context.ownerPrincipalId,
            body = MessageBody(
                text = body,
                messageId = MessageId.random(),
                createdAt = now,
            ),
            status = if (recipients.isEmpty()) {
                GroupMessageStatus.SENT
            } else {
                GroupMessageStatus.QUEUED
            },
            receivedAt = now,
        )
        try {
            withStore { store ->
                appendOutgoingMessageStore(store, message, recipients)
                // In the same withStore block, the group's read mark is raised to at least the
                // send time and never lowered. A stored mark of 5 000 with a send at 3 000 stays 5
                // 000; a missing mark becomes the send time.
                store.update(MessagesRepository.READ_MARKS_NAMESPACE, readMarkName(groupId), Long.serializer()) { prevAt ->
                    maxOf(prevAt ?: 0L, now.toEpochMilliseconds())
                }
            }
        } catch (error: Throwable) {
            trace(
                "append-outgoing failed group=${groupId.toHex().take(8)} " +
                    "message=${message.messageId.toHex().take(8)} error=${error.message}",
            )
            // Any failure, including one that withStore rethrows after its single retry, falls
            // back to reconcileOutgoingMessage.
            return reconcileOutgoingMessage(
                groupId = groupId,
                message = message,
                recipients = recipients,
            )
        }
        trace(
            "append-outgoing ok group=${groupId.toHex().take(8)} " +
                "message=${message.messageId.toHex().take(8)} status=${message.status}",
        )
        return message
    }

    /**
     * Builds the message for a send without storing or publishing it. publishDraft returns the
     * failed recipients that persistDraft then takes alongside the same draft. Returns null when
     * there is nothing to send or the group cannot be resolved.
     */
    suspend fun prepareOutgoing(
        groupId: BinaryData,
        text: String,
        attachment: Attachment?,
        pullBlockMeta: PullBlockMeta? = null,
        updatesMessageId: MessageId = MessageId.EMPTY,
    ): OutgoingMessageDraft? {
        val trimmed = text.trim()
        // Nothing to send unless there is text, an attachment or a message being updated.
        val isUpdate = updatesMessageId != MessageId.EMPTY
        if (trimmed.isBlank() && attachment == null && !isUpdate) return null
        val now = Clock.System.now()
        // Uses the same retried lookup as appendOutgoingMessage. A group that stays missing aborts
        // here; a found group with no remote recipients continues with an empty recipient list.
        val (group, recipients) = resolveOutgoingGroup(groupId)
        if (group == null) {
            trace("prepare-outgoing group=${groupId.toHex().take(8)} NOT FOUND — aborting send")
            return null
        }

        trace("prepare-outgoing group=${groupId.toHex().take(8)} recipients=${recipients.size} recipientIds=${recipients.joinToString { it.toHex().take(8) }}")
        // Pull metadata travels in the body's metadata under the "pull" key, packed with
        // WireCodec. Without it the body starts with no metadata, and wire metadata is added per
        // recipient only at publish time.
        val extras = if (pullBlockMeta != null)
            mapOf("pull" to WireCodec.pack(PullBlockMeta.serializer(), pullBlockMeta))
        else
            emptyMap()
        val body = MessageBody(
            trimmed,
            MessageId.random(),
            attachments = listOfNotNull(attachment),
            metadata = extras,
            createdAt = now,
            updatesMessageId = updatesMessageId,
        )
        // A message with no recipients is never sent anywhere, so it is marked
        // SENT instead of being left queued.
        val status = if (recipients.isEmpty()) GroupMessageStatus.SENT else GroupMessageStatus.QUEUED
        val message = GroupMessage(GroupId(groupId), context.ownerPrincipalId, body, status, now)
        return OutgoingMessageDraft(
            message = message,
            group = group,
            recipients = recipients,
        )
    }

    /**
     * Publish the draft to each recipient in its own block, then publish the sender's own copy.
     * Returns recipients whose publish failed.
     */
    suspend fun publishDraft(draft: OutgoingMessageDraft): List<PrincipalId> {
        // Failures are collected instead of thrown, so one unreachable recipient does not stop
        // delivery to the rest.
        val failedRecipients = mutableListOf<PrincipalId>()
        // yield lets other coroutines run and lets a cancellation take effect between recipients;
        // it sits outside runCatching, so cancellation propagates.
        draft.recipients.forEach { recipient ->
            yield()
            // A P2P draft goes out without a group id, and ensureInboundGroup files a body without
            // a group id under the direct room with its sender. A P2P draft also carries the
            // owner's display name; other groups send their id and pass null as the display name.
            val isP2pDraft = draft.group?.let { isP2pGroup(it) } == true
            // Each recipient gets its own copy of the body, with a member snapshot that leaves
            // that recipient out. The metadata therefore differs per recipient while the message
            // id stays the same.
            val recipientDraft = draft.message.body.copy(
                metadata = draft.message.body.metadata + messengerWireMetadata(
                    groupId = draft.group?.takeUnless(::isP2pGroup)?.groupId,
                    groupTitle = draft.group?.name?.trim()?.takeIf { it.isNotEmpty() },
                    memberPrincipalIds = buildRecipientMemberSnapshot(draft.group, recipient),
                )
                    + messengerSenderDisplayNameMetadata(context.ownerDisplayName.takeIf { isP2pDraft }),
            )
            // runCatching turns both publish errors and the withTimeout timeout into a failure for
            // this recipient only, and the loop continues with the next one.
            val result = runCatching {
                trace("publish-draft start message=${draft.message.messageId.toHex().take(8)} recipient=${recipient.toHex().take(8)}")
                withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                    context.clientSession.publish(
                        ClientBlock(
                            port = 410u,
                            fromPort = 411u,
                            recipients = listOf(recipient),
                            payload = P2PMessage(recipientDraft).pack(),
                        )
                    )
                }
            }
            if (result.isSuccess) {
                trace("publish-draft ok message=${draft.message.messageId.toHex().take(8)} recipient=${recipient.toHex().take(8)}")
            } else {
                trace("publish-draft failed message=${draft.message.messageId.toHex().take(8)} recipient=${recipient.toHex().take(8)} error=${result.exceptionOrNull()?.message}")
                failedRecipients += recipient
            }
        }
        // The owner's own copy is published after all recipients. Its failure is only traced and
        // never added to the returned list, so it cannot make the message FAILED.
        runCatching {
            val isP2pDraft = draft.group?.let { isP2pGroup(it) } == true
            trace("publish-draft self-start message=${draft.message.messageId.toHex().take(8)}")
            withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                // the own copy keeps the group id even for p2p groups
                val selfDraft = draft.message.body.copy(
                    metadata = draft.message.body.metadata + messengerWireMetadata(
                        groupId = draft.group?.groupId,
                        groupTitle = draft.group?.name?.trim()?.takeIf { it.isNotEmpty() },
                        memberPrincipalIds = buildRecipientMemberSnapshot(draft.group, context.ownerPrincipalId),
                    )
                        + messengerSenderDisplayNameMetadata(context.ownerDisplayName.takeIf { isP2pDraft }),
                )
                // The self copy is addressed to the owner's principal; when it comes back in,
                // persistInboundMessage stores it as SENT because the sender is the owner.
                context.clientSession.publish(
                    ClientBlock(
                        port = 410u,
                        fromPort = 411u,
                        recipients = listOf(context.ownerPrincipalId),
                        payload = P2PMessage(selfDraft).pack(),
                    )
                )
            }
            trace("publish-draft self-ok message=${draft.message.messageId.toHex().take(8)}")
        }.exceptionOrNull()?.let { t ->
            trace("publish-draft self-failed message=${draft.message.messageId.toHex().take(8)} error=${t.message}")
        }
        return failedRecipients
    }

    /**
     * Writes the draft with a status derived from the publish outcome, then mirrors it into the
     * local cache. Example: recipients A and B with B failed give FAILED, and both delivered give
     * SENT. A draft with no recipients keeps the SENT status that prepareOutgoing already chose.
     */
    suspend fun persistDraft(
        draft: OutgoingMessageDraft,
        failedRecipients: List<PrincipalId>,
    ) {
        // Requires at least one recipient, so an empty failure list from a draft without
        // recipients is not read as delivery to everyone.
        val allSent = failedRecipients.isEmpty() && draft.recipients.isNotEmpty()
        // The status is only rewritten when the delivery outcome is known.
        val updatedMessage = when {
            allSent -> draft.message.copy(status = GroupMessageStatus.SENT)
            failedRecipients.isNotEmpty() -> draft.message.copy(status = GroupMessageStatus.FAILED)
            else -> draft.message
        }
        runCatching {
            // withStore may run this call a second time after a recoverable store failure.
            withStore { persistDraft(it, updatedMessage, failedRecipients) }
            // The local cache gets the message only when present and still without it: a copy it
            // already has may be newer (delivered, read or edited meanwhile).
            context.localDataStore?.appendMessage(updatedMessage)
            trace(
                "persist-draft ok message=${draft.message.messageId.toHex().take(8)} " +
                    "allSent=${failedRecipients.isEmpty() && draft.recipients.isNotEmpty()} " +
                    "failed=${failedRecipients.size}"
            )
        }.onFailure { error ->
            trace(
                "persist-draft failed message=${draft.message.messageId.toHex().take(8)} " +
                    "error=${error.message}"
            )
            // Errors from the fallback are swallowed. The fallback is given the failed recipients
            // when some failed, and otherwise every recipient of the draft.
            runCatching {
                reconcileOutgoingMessage(
                    groupId = draft.message.groupId.value,
                    message = updatedMessage,
                    recipients = if (failedRecipients.isEmpty()) draft.recipients else failedRecipients,
                )
            }
        }
    }

    /**
     * Returns true when at least one outbox entry changed. It returns false when the queue is
     * empty, nothing changed, or an error escaped, which is traced and swallowed. A recoverable
     * store failure re-runs the whole block once, starting again from loading the queue.
     */
    suspend fun drainOutbox(): Boolean = drainOutboxMutex.withLock {
        yield()
        runCatching {
            withStore { store ->
                val groupsRepository = GroupsRepository(store)
                val messagesRepository = MessagesRepository(store)
                val outboxRepository = GroupOutboxRepository(store)
                // The queue and the groups are loaded once per drain. A message whose group is
                // missing from this map is sent with no group id, no title and an empty member
                // snapshot.
                val queued = outboxRepository.loadQueued()
                val groups = groupsRepository.loadGroups().associateBy { it.groupId }
                if (queued.isEmpty()) {
                    trace("drain-outbox skip-empty")
                    return@withStore false
                }
                trace("drain-outbox start queued=${queued.size}")
                var changed = false
                for (entry in queued) {
                    yield()
                    // queuedEntry is replaced after each successful publish, so its pending list
                    // always shows who is still waiting; the helpers below receive this current
                    // copy.
                    var queuedEntry = entry
                    val message = queuedEntry.message
                    val group = groups[message.groupId]
                    trace(
                        "drain-outbox entry message=${message.messageId.toHex().take(8)} " +
                            "group=${message.groupId.toHex().take(8)} " +
                            "pending=${queuedEntry.pendingRecipientIds.size} status=${message.status}"
                    )
                    // FAILED entries are skipped on every drain.
                    if (message.status == GroupMessageStatus.FAILED) {
                        trace("drain-outbox skip-failed message=${message.messageId.toHex().take(8)}")
                        continue
                    }
                    // An entry with nothing pending is settled as sent directly, first in the
                    // store and then in the local cache, without any publish.
                    if (queuedEntry.pendingRecipientIds.isEmpty()) {
                        store.transaction {
                            markOutgoingSentAndPromote(this, outboxRepository, message, this@MessengerSyncService, messagesRepository, queuedEntry)
                        }
                        context.localDataStore?.promoteMessageStatus(
                            message.groupId,
                            message.messageId,
                            GroupMessageStatus.SENT
                        )
                        trace("drain-outbox mark-sent-empty message=${message.messageId.toHex().take(8)}")
                        changed = true
                        continue
                    }
                    // Iterates over a snapshot of the pending list, so replacing queuedEntry
                    // inside the loop does not disturb the iteration.
                    for (recipientPrincipalId in queuedEntry.pendingRecipientIds.toList()) {
                        yield()
                        val isP2P = group != null && isP2pGroup(group)
                        // Follows the same wire rules as publishDraft: P2P groups omit the group
                        // id and add the owner's display name, and the member snapshot leaves the
                        // current recipient out.
                        val wireGroupId = if (isP2P) null else group?.groupId
                        val wireGroupName = group?.name?.trim()?.takeIf { it.isNotEmpty() }
                        val wireMembers = buildRecipientMemberSnapshot(group, recipientPrincipalId)
                        val bodyWithGroupMeta = message.body.copy(
                            metadata = message.body.metadata +
                                messengerWireMetadata(
                                    wireGroupId,
                                    wireGroupName,
                                    wireMembers
                                ) +
                                messengerSenderDisplayNameMetadata(
                                    if (isP2P) context.ownerDisplayName else null
                                )
                        )
                        trace(
                            "drain-outbox publish-attempt message=${message.messageId.toHex().take(8)} " +
                                "recipient=${recipientPrincipalId.toHex().take(8)}"
                        )
                        val publish = runCatching {
                            withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                                publishRecipientBlock(this@MessengerSyncService, recipientPrincipalId, bodyWithGroupMeta)
                            }
                        }
                        if (publish.isSuccess) {
                            trace(
                                "drain-outbox publish-ok message=${message.messageId.toHex().take(8)} " +
                                    "recipient=${recipientPrincipalId.toHex().take(8)}"
                            )
                            // Decided before the store update. With pending [A, B], A's success
                            // sees size 2 and is not last, and queuedEntry then holds [B]. B's
                            // success sees size 1, so only then is the message promoted to SENT.
                            val isLastRemainingRecipient = queuedEntry.pendingRecipientIds.size == 1
                            store.transaction {
                                markRecipientSentAndPromote(
                                    this,
                                    outboxRepository,
                                    message,
                                    recipientPrincipalId,
                                    isLastRemainingRecipient,
                                    this@MessengerSyncService,
                                    messagesRepository,
                                    queuedEntry
                                )
                            }
                            queuedEntry = queuedEntry.copy(
                                pendingRecipientIds = queuedEntry.pendingRecipientIds.filter { it != recipientPrincipalId }
                            )
                            if (isLastRemainingRecipient) {
                                trace("drain-outbox delivered-to-all message=${message.messageId.toHex().take(8)}")
                                context.localDataStore?.promoteMessageStatus(
                                    message.groupId,
                                    message.messageId,
                                    GroupMessageStatus.SENT
                                )
                            }
                            changed = true
                        } else {
                            trace(
                                "drain-outbox publish-failed message=${message.messageId.toHex().take(8)} " +
                                    "recipient=${recipientPrincipalId.toHex().take(8)} " +
                                    "error=${publish.exceptionOrNull()?.message}"
                            )
                            // The failure is recorded in one store transaction and mirrored to the
                            // local cache as FAILED.
                            store.transaction {
                                markOutgoingFailedAndPromote(this, outboxRepository, message, publish, this@MessengerSyncService, messagesRepository, queuedEntry)
                            }
                            context.localDataStore?.promoteMessageStatus(
                                message.groupId,
                                message.messageId,
                                GroupMessageStatus.FAILED
                            )
                            // a failed publish stops delivery of this message to the remaining recipients
                            break
                        }
                    }
                }
                trace("drain-outbox end changed=$changed")
                changed
            }
        }.onFailure { error ->
            trace("drain-outbox failed error=${error.message}")
        }.getOrDefault(false)
    }

    /**
     * Reports whether the outbox still holds queued entries, without taking the drain mutex.
     */
    suspend fun hasQueuedOutbox(): Boolean = withStore { store ->
        GroupOutboxRepository(store).hasQueuedMessages()
    }

    /**
     * Writes the group as given through the store; the local cache is not touched.
     */
    suspend fun upsertGroupToServer(group: Group) {
        withStore { store ->
            store.upsertGroupToServer(group)
        }
    }

    /** Copies the contacts kept in the personal store into the local data store. */
    suspend fun pullContactsFromServer() {
        // Contacts are read even when there is no local data store, in which case the result is
        // discarded.
        val contacts = withStore { store -> ContactsRepository(store).loadContacts() }
        context.localDataStore?.upsertContacts(contacts)
    }

    /**
     * Reconciles the personal store with the device-local cache: heals groups,
     * direct-peer display-name hints and read marks, then reports whether any group changed.
     */
    suspend fun reconcileLocalState(): Boolean = drainOutboxMutex.withLock {
        // yield lets a pending cancellation take effect before the store is used.
        yield()
        withStore { store ->
            val groupsRepository = GroupsRepository(store)
            val messagesRepository = MessagesRepository(store)
            // Reconcile the personal database with the device-local cache in both directions.
            val dbGroups = groupsRepository.loadGroups().toMutableList()
            // Without a local data store, the cache legs below are skipped and only the per-group
            // reconciliation at the end runs.
            val localDataStore = context.localDataStore
            if (localDataStore != null) {
                val localGroups = localDataStore
                    .loadGroups()
                    .associateBy { it.groupId }
                // Forward leg: groups the cache has but the authoritative DB doesn't.
                for (local in localGroups.values) {
                    yield()
                    if (dbGroups.none { it.groupId == local.groupId }) {
                        // A heal that fails leaves the group out of dbGroups, so it takes no part
                        // in the later legs.
                        runCatching { groupsRepository.upsertGroup(local) }
                            .onSuccess {
                                dbGroups += local
                                trace("reconcile groups-healed-from-local group=${local.groupId.toHex().take(8)}")
                            }
                            .onFailure { e ->
                                trace("reconcile groups-heal-failed group=${local.groupId.toHex().take(8)} error=${e.message}")
                            }
                    }
                }
                // Hint leg: restore direct-peer display-name hints from the cache, then push
                // any group that differs from the cached copy to the cache.
                for (i in dbGroups.indices) {
                    yield()
                    val db = dbGroups[i]
                    val healed = db.withLocalDirectPeerDisplayNameHintFrom(localGroups[db.groupId])
                    if (healed != db) {
                        runCatching { groupsRepository.upsertGroup(healed) }
                            .onSuccess {
                                dbGroups[i] = healed
                                trace("reconcile groups-healed-direct-name-hint group=${healed.groupId.toHex().take(8)}")
                            }
                            .onFailure { e ->
                                trace("reconcile groups-heal-direct-name-hint-failed group=${healed.groupId.toHex().take(8)} error=${e.message}")
                            }
                    }
                    // Compared after any hint heal, so the cache receives the healed version;
                    // errors writing to the cache are ignored.
                    if (localGroups[dbGroups[i].groupId] != dbGroups[i]) {
                        runCatching { localDataStore.upsertGroupFromServer(dbGroups[i]) }
                    }
                }
                // Read-marks reconciliation: take MAX(local cache, server record) and apply
                // to whichever side is behind.
                for (group in dbGroups) {
                    yield()
                    val key = readMarkName(group.groupId.value)
                    // Read errors on either side count as mark 0 instead of aborting the
                    // reconciliation. Example: server 1 000 and cache 1 500 give 1 500, which is
                    // written to the server only. If the cache fails to answer while the server
                    // holds 1 000, the cache gets 1 000 written back.
                    val serverMark: Long = try {
                        store.load(MessagesRepository.READ_MARKS_NAMESPACE, key, Long.serializer()) ?: 0L
                    } catch (_: Throwable) {
                        0L
                    }
                    val localMark: Long = try {
                        localDataStore.lastReadAtMs(group.groupId)
                    } catch (_: Throwable) {
                        0L
                    }
                    val unified = maxOf(serverMark, localMark)
                    // Groups with no mark on either side are skipped, so no zero marks are
                    // written.
                    if (unified <= 0L) continue
                    if (localMark < unified) {
                        try {
                            localDataStore.updateLastReadAtMs(group.groupId, unified)
                        } catch (_: Throwable) {
                        }
                    }
                    if (serverMark < unified) {
                        try {
                            // The update keeps the larger value at write time, so a stored mark
                            // already above unified is not lowered.
                            store.update(MessagesRepository.READ_MARKS_NAMESPACE, key, Long.serializer()) { existing ->
                                val current = existing ?: 0L
                                if (unified > current) unified else existing
                            }
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
            // One timestamp serves every group in this pass. Every stored group is reconciled,
            // each in its own store transaction, and the result is true when any of them reports a
            // change.
            val now = Clock.System.now().toEpochMilliseconds()
            var changedAny = false
            for (group in dbGroups) {
                yield()
                val changed = store.transaction {
                    GroupChangedReconciliation(
                        store = store,
                        messagesRepo = messagesRepository,
                        group = group,
                        service = this@MessengerSyncService,
                        localDs = localDataStore,
                        nowMs = now,
                    ).reconcile(this)
                }
                if (changed) changedAny = true
            }
            changedAny
        }
    }

    /**
     * Marks the service closed before detaching the store, so any withStore call that starts
     * afterwards fails instead of reopening a store. A second close finds no store to close.
     */
    suspend fun close() {
        val store: PersonalSelfStore? = storeLock.withLock {
            storeClosed = true
            sharedStore.also { sharedStore = null }
        }
        // failures while closing the store are ignored
        runCatching { store?.close() }
        trace("close")
    }

    /**
     * Decodes one delivered block and applies it to the store, returning whether it was handled.
     * Blocks on other ports, payloads that fail to decode and unknown package types give false;
     * group-info requests and snapshots give true even when ignored. Because this runs inside
     * withStore, a recoverable store failure replays the whole handling once.
     */
    suspend fun persistInboundDelivery(
        delivered: DeliveredClientBlock,
    ): Boolean = withStore { store ->
        if (!isMessengerInbound(delivered.block)) return@withStore false
        val sender = delivered.block.from
        // Decode errors are traced and become a null message, which falls into the else branch.
        val decoded = runCatching { delivered.block.payload.unpackZePackage() }
        decoded.exceptionOrNull()?.let { err ->
            trace("inbound decode-failed block=${delivered.blockId.toHex().take(8)} sender=${sender.toHex().take(8)} error=${err.message}")
        }
        val message = decoded.getOrNull()
        trace("inbound delivery block=${delivered.blockId.toHex().take(8)} sender=${sender.toHex().take(8)} payload=${message?.let { it::class.simpleName } ?: "unknown"}")
        when (message) {
            is P2PMessage -> persistInboundMessage(store, sender, message)
            is MessageAck -> applyMessageAck(store, sender, message)
            is ReadReceipt -> applyReadReceipt(store, sender, message)
            is GroupInfoRequest -> {
                handleGroupInfoRequest(store, sender, message)
                true
            }
            is GroupInfoSnapshot -> {
                applyGroupInfoSnapshot(store, sender, message)
                true
            }
            else -> false
        }
    }

    suspend fun collectIncoming(
        onAccepted: suspend (DeliveredClientBlock) -> Unit = {},
    ) {
        // A delivery is committed and handed to onAccepted only when persistInboundDelivery
        // returns true.
        context.clientSession.incoming.collect(IncomingBlockCollector(this, onAccepted))
    }

    /**
     * Delegates to the store-level overload, passing this service along.
     */
    suspend fun markGroupMessagesRead(
        groupId: BinaryData,
    ): Boolean = withStore { store -> markGroupMessagesRead(store, groupId, this) }

    suspend fun saveReadMark(groupId: BinaryData, atMs: Long) {
        withStore { store ->
            // keeps the latest read mark, never moves it back
            store.update(MessagesRepository.READ_MARKS_NAMESPACE, readMarkName(groupId), Long.serializer()) { prevAt ->
                if (atMs > (prevAt ?: 0L)) atMs else prevAt
            }
        }
    }

    suspend fun retryFailedMessage(
        groupId: BinaryData,
        messageId: BinaryData,
    ): GroupMessage? = withStore { store -> retryFailedMessage(store, groupId, messageId, this) }

    /**
     * Resolves the group an inbound body belongs to and returns it without writing it.
     */
    private suspend fun ensureInboundGroup(
        groups: GroupsRepository,
        sender: PrincipalId,
        body: MessageBody,
    ): Group {
        // Group id metadata marks a group message; without it the message goes to the direct room
        // with the sender. A new group is stored only with the new message that brings it, so a
        // message delivered again does not bring back a group deleted since.
        body.groupIdFromMetadata()?.let { gid ->
            groups.findGroup(gid)?.let { return mergeInboundGroupMetadata(it, sender, body) }
            // A group announced without a member list starts with the sender as its only member.
            // The owner is always added to the members passed to bootstrapAdminParticipants.
            val members = body.groupMembersFromMetadata().ifEmpty { listOf(sender) }.distinct()
            // The title and its metadata fields are set only when the body carries a non-blank
            // title; otherwise name, metadataUpdatedAt and metadataUpdatedBy stay null.
            val group = Group(
                    groupId = gid,
                    name = normalizeGroupName(body.groupTitleFromMetadata()),
                    metadataUpdatedAt = if (normalizeGroupName(body.groupTitleFromMetadata()) != null) body.createdAt else null,
                    metadataUpdatedBy = if (normalizeGroupName(body.groupTitleFromMetadata()) != null) sender else null,
                    createdAt = body.createdAt,
                    updatedAt = body.createdAt,
                ).withGovernanceParticipants(
                context.ownerPrincipalId,
                bootstrapAdminParticipants(
                    members + context.ownerPrincipalId,
                    body.createdAt,
                    sender,
                ),
            )
            return group
        }

        // The direct room id comes from p2pGroupIdFor, with the owner first and the sender second.
        val p2pGroupId = p2pGroupIdFor(context.ownerPrincipalId.value, sender.value)
        val existing = groups.findGroup(p2pGroupId)
        if (existing != null) {
            // An existing direct room has its name cleared and its updatedAt moved only forward;
            // the sender's display name from the body is passed as a hint.
            return existing.copy(name = null, updatedAt = newerOf(existing.updatedAt, body.createdAt)).asDirectRoom()
                .withDirectPeerDisplayNameHint(body.senderDisplayNameFromMetadata())
        }
        val group = Group(
                groupId = p2pGroupId,
                name = null,
                createdAt = body.createdAt,
                updatedAt = body.createdAt,
            ).withGovernanceParticipants(
            context.ownerPrincipalId,
            bootstrapAdminParticipants(
                listOf(
                    context.ownerPrincipalId,
                    sender,
                ),
                body.createdAt,
                sender,
            ),
        ).asDirectRoom().withDirectPeerDisplayNameHint(body.senderDisplayNameFromMetadata())
        return group
    }

    private fun mergeInboundGroupMetadata(group: Group, sender: PrincipalId, body: MessageBody): Group =
        group.applyInboundMetadataHintForOwner(
            context.ownerPrincipalId,
            sender,
            body.groupTitleFromMetadata(),
            body.groupMembersFromMetadata(),
            body.createdAt,
        )

    /**
     * Returns the active participants of the group other than the given recipient, without
     * duplicates; a null group gives an empty list. The owner stays in the list when it is an
     * active participant.
     */
    private fun buildRecipientMemberSnapshot(group: Group?, recipientPrincipalId: PrincipalId): List<PrincipalId> =
        (group?.activeParticipantIdsExcluding(recipientPrincipalId) ?: emptyList()).distinct()

    /**
     * Because && binds tighter than ||, a group counts as P2P when it is a direct room. It also
     * counts when it has exactly one other active participant, no invite codes, and the id
     * p2pGroupIdFor derives for that pair. single() is reached only after the size check has
     * passed, so it cannot throw here.
     */
    private fun isP2pGroup(group: Group): Boolean =
        group.isDirectRoom() ||
            group.activeParticipantIdsExcluding(context.ownerPrincipalId).size == 1 &&
            group.inviteCodes.isEmpty() &&
            group.groupId == p2pGroupIdFor(
                context.ownerPrincipalId.value,
                group.activeParticipantIdsExcluding(context.ownerPrincipalId).single().value,
            )

    /**
     * Accepts blocks on port 411, or on port 410 when sent from port 411, which matches the blocks
     * this service publishes. Unlike isMessengerProtectedTransportBlock, it does not accept port
     * 65534.
     */
    private fun isMessengerInbound(block: ClientBlock): Boolean =
        block.port == 411.toUShort() || block.port == 410.toUShort() && block.fromPort == 411.toUShort()

    // Runs the block on the shared store; a recoverable store failure resets the store and retries once.
    internal suspend fun <T> withStore(block: suspend (PersonalSelfStore) -> T): T {
        // The first recoverable failure resets the store and loops; a second one, or any other
        // error, is rethrown. The block must tolerate running twice, since work done before the
        // first failure is repeated.
        var attempt = 0
        while (true) {
            // getSharedStore sits outside the try, so the IllegalStateException from a closed
            // service is never retried.
            val store = getSharedStore()
            try {
                return block(store)
            } catch (e: Throwable) {
                if (!e.isRecoverableStoreFailure() || attempt >= 1) throw e
                trace("store-reset reason=${e.message}")
                resetSharedStore()
                attempt++
            }
        }
    }

    /**
     * Creates the store on first use from the session, owner key, vault and signer in the context.
     * Every later caller gets the same instance until resetSharedStore or close clears it.
     */
    private suspend fun getSharedStore(): PersonalSelfStore = storeLock.withLock {
        check(!storeClosed) { "messenger sync service is closed" }
        sharedStore ?: PersonalSelfStore(
            context.storeSession,
            context.ownerPrincipalId,
            context.ownerSigningKey,
            context.vaultId,
            context.serviceResponseSignerId,
        ).also {
            sharedStore = it
            trace("store-open")
        }
    }

    // Detaches the shared store under the lock, then closes it outside the lock.
    private suspend fun resetSharedStore() {
        // Only detaches the store under the lock; storeClosed stays false, so the next
        // getSharedStore opens a fresh store.
        val old = storeLock.withLock {
            val current = sharedStore
            sharedStore = null
            current
        }
        // Failures while closing are ignored.
        runCatching { old?.close() }
    }

    /**
     * Stores one inbound chat message and returns true whenever it completes, whether the message
     * was an edit, a duplicate or new.
     */
    private suspend fun persistInboundMessage(
        store: PersonalSelfStore,
        sender: PrincipalId,
        payload: P2PMessage,
    ): Boolean {
        val isOwn = sender == context.ownerPrincipalId

        // Messages from others are previewed before anything is stored, so the preview can appear
        // even if storing fails later. Its group id comes from metadata or is derived as the
        // direct room id, the same ids ensureInboundGroup looks up.
        if (!isOwn) {
            context.onEarlyMessagePreview?.invoke(
                GroupMessage(
                    groupId = payload.body.groupIdFromMetadata()
                        ?: p2pGroupIdFor(context.ownerPrincipalId.value, sender.value),
                    senderPrincipalId = sender,
                    body = payload.body,
                    status = GroupMessageStatus.RECEIVED,
                    receivedAt = Clock.System.now(),
                ),
            )
        }

        val groups = GroupsRepository(store)
        val messages = MessagesRepository(store)
        // Resolving the group does not write it; in the append path it is written only when the
        // message is actually new.
        val group = ensureInboundGroup(groups, sender, payload.body)
        trace("inbound message-resolved sender=${sender.toHex().take(8)} group=${group.groupId.toHex().take(8)} message=${payload.body.messageId.toHex().take(8)}")

        // A message that updates an earlier one is applied as an edit, not appended.
        val targetMessageId = payload.body.updatesMessageId
        if (targetMessageId != MessageId.EMPTY) {
            // Only the original author may edit; the edit replaces the stored original in place.
            store.transaction {
                persistInboundEdit(this, messages, group, targetMessageId.value, sender, payload, this@MessengerSyncService)
            }
            return true
        }

        // updatedAt only moves forward: a body older than the group's current updatedAt leaves it
        // unchanged.
        val updatedGroup = group.copy(updatedAt = newerOf(group.updatedAt, payload.body.createdAt))
        // The owner's own copies, such as the self copy from publishDraft, are stored as SENT and
        // everyone else's as RECEIVED, both with the local arrival time.
        val statusMessage = GroupMessage(
            groupId = group.groupId,
            senderPrincipalId = sender,
            body = payload.body,
            status = if (isOwn) GroupMessageStatus.SENT else GroupMessageStatus.RECEIVED,
            receivedAt = Clock.System.now(),
        )
        // The message append and the group upsert share one transaction. If append returns false,
        // the message was already stored and the stored group is left as it is.
        val appended = store.transaction {
            if (!messages.append(this, statusMessage)) {
                false
            } else {
                groups.upsertGroup(this, updatedGroup)
                true
            }
        }
        if (!appended) {
            // Already stored: refresh a kept group locally (one deleted since stays deleted) and
            // still acknowledge the sender.
            trace("inbound duplicate group=${group.groupId.toHex().take(8)} message=${payload.body.messageId.toHex().take(8)}")
            // The cache is refreshed only while the store still has the group, and a repeated
            // delivery from someone else is acknowledged again.
            if (groups.findGroup(group.groupId) != null) context.localDataStore?.upsertGroupFromServer(updatedGroup)
            if (!isOwn) {
                sendMessageAck(sender, payload.body.messageId, group.groupId)
                return true
            }
            // An own duplicate is still offered to the local cache.
            val dataStore = context.localDataStore
                ?: return true
            dataStore.appendMessage(statusMessage)
            return true
        }

        // A new message goes to the cache together with its updated group. For other senders a
        // group-info request may follow before the ack; own messages get neither.
        context.localDataStore?.appendMessage(statusMessage)
        context.localDataStore?.upsertGroupFromServer(updatedGroup)
        if (!isOwn) {
            maybeRequestGroupInfo(groups, updatedGroup, sender, payload.body)
            sendMessageAck(sender, payload.body.messageId, group.groupId)
        }
        trace("inbound appended group=${group.groupId.toHex().take(8)} message=${payload.body.messageId.toHex().take(8)}")
        return true
    }

    /**
     * An ack without a group id is matched against the direct room with the acknowledging sender.
     */
    private suspend fun applyMessageAck(store: PersonalSelfStore, sender: PrincipalId, payload: MessageAck): Boolean {
        val groupId = payload.groupId ?: p2pGroupIdFor(context.ownerPrincipalId.value, sender.value)
        trace("ack apply sender=${sender.toHex().take(8)} group=${groupId.toHex().take(8)} message=${payload.messageId.toHex().take(8)}")
        val repository = MessagesRepository(store)
        return store.transaction {
            applyMessageAckTransaction(this, repository, groupId.value, payload, this@MessengerSyncService)
        }
    }

    /** False, like an ack, while the message is not stored yet: the receipt is left uncommitted for a later delivery. */
    private suspend fun applyReadReceipt(store: PersonalSelfStore, sender: PrincipalId, payload: ReadReceipt): Boolean {
        val groupId = payload.groupId ?: p2pGroupIdFor(context.ownerPrincipalId.value, sender.value)
        trace("read-receipt apply sender=${sender.toHex().take(8)} group=${groupId.toHex().take(8)} message=${payload.messageId.toHex().take(8)}")
        // Only a stored message is promoted to READ, inside one transaction.
        val stored = store.transaction {
            val repository = MessagesRepository(store)
            repository.findMessage(this, groupId, payload.messageId) ?: return@transaction false
            promoteOutgoingMessageStatus(this, repository, groupId, payload.messageId, GroupMessageStatus.READ)
            true
        }
        // The cache is promoted to READ even when the store did not have the message.
        context.localDataStore?.promoteMessageStatus(
            groupId = groupId,
            messageId = payload.messageId,
            newStatus = GroupMessageStatus.READ,
        )
        return stored
    }

    /** Repairs the group and re-enqueues the stored copy of [message] for [recipients]; null when it is not stored. */
    private suspend fun reconcileOutgoingMessage(
        groupId: BinaryData,
        message: GroupMessage,
        recipients: List<PrincipalId>,
    ): GroupMessage? = withStore { store -> reconcileOutgoingMessage(store, groupId, message, recipients, this) }

    /**
     * Answers a group-info request only for a group stored here, and only when the requester may
     * administer it; otherwise nothing is sent. The snapshot carries the name, icon, metadata
     * authorship, governance participants and members. A failed publish is ignored.
     */
    private suspend fun handleGroupInfoRequest(store: PersonalSelfStore, sender: PrincipalId, payload: GroupInfoRequest) {
        val repository = GroupsRepository(store)
        val group = repository.findGroup(payload.groupId) ?: return
        if (!group.canAdminister(sender)) return
        trace("group-info request sender=${sender.toHex().take(8)} group=${payload.groupId.toHex().take(8)}")
        val snapshot = GroupInfoSnapshot(
            groupId = group.groupId,
            name = group.name,
            icon = group.icon,
            metadataUpdatedAt = group.metadataUpdatedAt,
            metadataUpdatedBy = group.metadataUpdatedBy,
            participants = group.governanceParticipants(),
            memberPrincipalIds = group.memberPrincipalIds,
        )
        publishTo(sender, snapshot)
    }

    private suspend fun applyGroupInfoSnapshot(store: PersonalSelfStore, sender: PrincipalId, payload: GroupInfoSnapshot) {
        val repository = GroupsRepository(store)
        // A snapshot answers this device's request for a group it keeps, and only from its
        // administrators; a group deleted since stays deleted.
        val existing = repository.findGroup(payload.groupId) ?: return
        if (!existing.canAdminister(sender)) {
            return
        }
        trace("group-info snapshot sender=${sender.toHex().take(8)} group=${payload.groupId.toHex().take(8)} participants=${payload.participants.size}")
        val merged = mergeGroupInfoSnapshotForOwner(
            existing = existing,
            ownerPrincipalId = context.ownerPrincipalId,
            senderPrincipalId = sender,
            snapshot = payload,
            receivedAt = Clock.System.now(),
        )
        // The request-tracking entries are cleared from the stored extension data, so a later
        // incomplete group starts its requests from attempt 0 again.
        repository.upsertGroup(
            merged.copy(extensionData = existing.extensionData.withoutMetadataRequestState()),
        )
    }

    // Asks the sender for group metadata while the group still lacks an icon or a name,
    // with a growing delay between attempts and a cap on their number.
    private suspend fun maybeRequestGroupInfo(
        groups: GroupsRepository,
        group: Group,
        senderPrincipalId: PrincipalId,
        body: MessageBody,
    ) {
        // Only messages naming a group id equal to the resolved group trigger requests;
        // direct-room messages sent without a group id never do.
        val metadataGroupId = body.groupIdFromMetadata() ?: return
        if (metadataGroupId != group.groupId) return
        // A request is made when the icon is missing or the name is null or blank.
        if (group.icon != null && !group.name.isNullOrBlank()) return
        val now = Clock.System.now().toEpochMilliseconds()
        val lastAttemptMs = group.extensionData.metadataRequestLastAttemptMs()
        // Example: a count of 2 with the last attempt 100 000 ms ago gives a backoff of 120 000
        // ms, so nothing is sent. At 130 000 ms the request goes out and the count becomes 3.
        // After 8 recorded attempts, requests stop until 7 days pass since the last one, when the
        // count reads as 0 again.
        val attemptCount = group.extensionData.effectiveMetadataRequestAttemptCount(
            nowMs = now,
            resetAfterMs = METADATA_REQUEST_RESET_INTERVAL_MS,
        )
        if (attemptCount >= MAX_METADATA_REQUEST_ATTEMPTS) return
        val retryIntervalMs = metadataRequestBackoffMs(attemptCount)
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
        // A failed publish records nothing, so the next inbound message can try again without
        // waiting for the backoff.
        if (!published) return
        // Written outside any transaction, using the group as given plus the attempt time and the
        // raised count, capped at 8.
        groups.upsertGroup(
            group.copy(
                extensionData = group.extensionData.withMetadataRequestAttempt(
                    attemptedAtMs = now,
                    attemptCount = (attemptCount + 1).coerceAtMost(MAX_METADATA_REQUEST_ATTEMPTS),
                ),
            ),
        )
    }

    /**
     * Sends one package in a single-recipient block from port 411 to port 410. Any error is traced
     * and reported as false, never thrown.
     */
    private suspend fun publishTo(
        recipient: PrincipalId,
        payload: ZePackage,
    ): Boolean {
        val result = runCatching {
            trace(
                "publish type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)}",
            )
            context.clientSession.publish(
                ClientBlock(
                    port = 410u,
                    fromPort = 411u,
                    recipients = listOf(recipient),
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

    /**
     * The ack always carries the group id, so applyMessageAck on the receiving side does not fall
     * back to the direct room.
     */
    private suspend fun sendMessageAck(
        recipient: PrincipalId,
        messageId: MessageId,
        groupId: GroupId,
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

    /**
     * Publishes one read receipt to a single recipient and returns false when publishing fails.
     */
    internal suspend fun sendReadReceipt(
        recipient: PrincipalId,
        messageId: MessageId,
        groupId: GroupId,
        readAt: Instant,
    ): Boolean = publishTo(
        recipient,
        ReadReceipt(
            messageId = messageId,
            groupId = groupId,
            readAt = readAt,
        ),
    )

    /**
     * Changes the stored status of one of the owner's own messages and returns true only when it
     * wrote a change; messages from others and messages not found are left alone. DELIVERED to
     * SENT is refused and FAILED to SENT is allowed. A target outside the three listed, such as
     * FAILED, replaces any different current status, so READ can become FAILED.
     */
    internal suspend fun promoteOutgoingMessageStatus(
        tx: PersonalSelfStore.Transaction,
        messages: MessagesRepository,
        groupId: GroupId,
        messageId: MessageId,
        newStatus: GroupMessageStatus,
        pageIndexHint: Long? = null,
    ): Boolean {
        val message = messages.findMessage(tx, groupId, messageId, pageIndexHint) ?: return false
        if (message.senderPrincipalId != context.ownerPrincipalId) return false
        // Known statuses only move forward; any other status just has to differ.
        val allowedTransition = when (newStatus) {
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
        // pageIndexHint is passed to both the lookup and the replace.
        messages.replace(tx, message.copy(status = newStatus), pageIndexHint)
        trace(
            "message-status group=${groupId.toHex().take(8)} message=${messageId.toHex().take(8)} ${message.status}->$newStatus",
        )
        return true
    }

    /**
     * Every line goes to the "messenger-sync" trace channel with the owner prefix.
     */
    internal fun trace(message: String) {
        ZetrTrace.log("messenger-sync", "owner=$traceOwner $message")
    }

}
