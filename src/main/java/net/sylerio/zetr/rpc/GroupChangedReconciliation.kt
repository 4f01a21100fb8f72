/*
 * Brings a group's stored messages and its outbox queue back into agreement during a refresh, all
 * inside one store transaction. reconcile loads the queue, repairs and loads the group's messages,
 * optionally merges them into a local data store, then walks the owner's own messages by status.
 * Queued messages without a queue entry are either re-queued or marked failed, depending on their
 * age. The queue is rewritten once, at the end, and only when something changed.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.yield

import selnero.Group
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.activeParticipantIdsExcluding

/**
 * Reconciles the stored messages of a group with its queued outbox entries during a
 * `group_changed` refresh. Returns whether anything was changed.
 */
internal class GroupChangedReconciliation(
    private val store: PersonalSelfStore,
    private val messagesRepo: MessagesRepository,
    private val group: Group,
    private val service: MessengerSyncService,
    private val localDs: ClientLocalDataStore?,
    private val nowMs: Long,
) {
    suspend fun reconcile(transaction: PersonalSelfStore.Transaction): Boolean {
        val outboxRepository = GroupOutboxRepository(store)
        val queuedMessages = outboxRepository.loadQueued(transaction)
        // Keyed by message id so each stored message can be matched against the queue; if ids
        // repeat, the last entry wins.
        val queuedById = queuedMessages.associateBy { it.message.messageId }
        // Collects the recovered or failed entries to add; their order does not matter because the
        // final list is re-sorted.
        val updatedQueued = LinkedHashMap<MessageId, QueuedGroupMessage>()
        var changed = false

        // Runs before loadAll, so the messages examined are the ones left after the repair.
        messagesRepo.repairGroup(transaction, group.groupId)
        // Every active participant except the owner, with duplicates removed; this is empty when
        // the owner is the only active participant.
        val recipients = group.activeParticipantIdsExcluding(service.context.ownerPrincipalId).distinct()
        val messages = messagesRepo.loadAll(transaction, group.groupId)
        // Merge the loaded messages into the local data store, if there is one.
        if (localDs != null) {
            // Any throwable from the merge, cancellation included, is swallowed so that
            // reconciliation still goes on.
            try {
                val merged = localDs.mergeMessages(group.groupId, messages)
                if (merged > 0) {
                    service.trace("reconcile merge-messages group=${group.groupId.toHex().take(8)} changed=$merged total=${messages.size}")
                    changed = true
                }
            } catch (_: Throwable) {
                // Merge failures are ignored.
            }
        }
        messages.forEach { message ->
            yield()
            // Only messages the owner sent are reconciled against the outbox.
            if (message.senderPrincipalId != service.context.ownerPrincipalId) return@forEach
            when (message.status) {
                GroupMessageStatus.QUEUED -> {
                    // A queued message that already has a queue entry is left as it is.
                    if (queuedById[message.messageId] != null) return@forEach
                    if (recipients.isEmpty()) {
                        // No recipients remain: mark the stored message as sent.
                        val sent = message.copy(status = GroupMessageStatus.SENT)
                        if (messagesRepo.replace(transaction, sent)) {
                            service.trace("reconcile queued-no-recipients-sent group=${group.groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)}")
                            changed = true
                        }
                    } else {
                        // Recent queued messages without an outbox entry go back into the outbox;
                        // older ones are marked failed.
                        if (nowMs - message.body.createdAt.toEpochMilliseconds() <= MessengerSyncService.QUEUED_OUTBOX_RECOVERY_MAX_AGE_MS) {
                            // Example: createdAt 1000 ms and nowMs 5000 give an age of 4000, so if
                            // 4000 is within the recovery limit, the message is re-queued for
                            // every current recipient.
                            updatedQueued[message.messageId] = QueuedGroupMessage(
                                message = message,
                                pendingRecipientIds = recipients,
                            )
                            service.trace("reconcile queued-recover-outbox group=${group.groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} recipients=${recipients.size}")
                            changed = true
                        } else {
                            val failed = message.copy(status = GroupMessageStatus.FAILED)
                            // Only a successful replace counts as a change; the failed queue entry
                            // is added either way but is saved only if changed gets set.
                            val stale = messagesRepo.replace(transaction, failed)
                            if (stale) {
                                service.trace("reconcile queued-stale-failed group=${group.groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} ageMs=${nowMs - message.body.createdAt.toEpochMilliseconds()}")
                                changed = true
                            }
                            // Keep a queue entry that carries the failure reason.
                            updatedQueued[message.messageId] = QueuedGroupMessage(
                                message = failed,
                                pendingRecipientIds = recipients,
                                lastFailureReason = MessengerSyncService.QUEUED_OUTBOX_RECOVERY_FAILURE_REASON,
                            )
                        }
                    }
                }
                GroupMessageStatus.SENT,
                GroupMessageStatus.DELIVERED,
                GroupMessageStatus.READ -> {
                    // This only flags a change so that the queue is rewritten; the rewrite drops
                    // entries based on the status of their own queued copy.
                    if (queuedById.containsKey(message.messageId)) {
                        service.trace("reconcile drop-stale-outbox message=${message.messageId.toHex().take(8)} status=${message.status}")
                        changed = true
                    }
                }
                // These statuses need no queue action.
                GroupMessageStatus.SENDING,
                GroupMessageStatus.FAILED,
                GroupMessageStatus.RECEIVED -> Unit
            }
        }
        if (changed) {
            // The new queue is the existing entries, minus those whose queued copy is SENT,
            // DELIVERED or READ, plus new entries whose ids were not queued yet, ordered oldest
            // first by creation time.
            val nextQueued = queuedMessages
                .filterNot { it.message.status in listOf(GroupMessageStatus.SENT, GroupMessageStatus.DELIVERED, GroupMessageStatus.READ) }
                .plus(
                    updatedQueued.values.filter { recovered ->
                        queuedMessages.none { it.message.messageId == recovered.message.messageId }
                    }
                )
                .sortedBy { it.message.body.createdAt }
            outboxRepository.saveQueued(transaction, nextQueued)
        }
        return changed
    }
}
