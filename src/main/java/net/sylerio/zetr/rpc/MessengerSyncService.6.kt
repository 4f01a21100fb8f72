package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import selnero.Group
import selnero.GroupMessageStatus
import selnero.messengerSenderDisplayNameMetadata
import selnero.messengerWireMetadata

/**
 * Publishes queued outbox messages to each pending recipient one at a time and keeps outbox,
 * message and local status in step.
 */
class MessengerSyncService(
    private val context: MessengerSyncContext
) {
    /**
     * Serializes drains so two concurrent calls never publish the same queued entry twice.
     */
    private val drainOutboxMutex = Mutex()

    companion object {
        @Deprecated(
            "Use MessagesRepository.READ_MARKS_NAMESPACE",
            ReplaceWith("MessagesRepository.READ_MARKS_NAMESPACE")
        )
        const val READ_MARKS_NAMESPACE = MessagesRepository.READ_MARKS_NAMESPACE
    }

    /**
     * Returns true only if some entry was delivered or finished; failures alone leave it false,
     * and any error escaping the loop also yields false.
     */
    suspend fun drainOutbox(): Boolean = drainOutboxMutex.withLock {
        // Gives other coroutines a turn before taking the store.
        yield()
        runCatching {
            withStore { store ->
                val groupsRepository = GroupsRepository(store)
                val messagesRepository = MessagesRepository(store)
                val outboxRepository = GroupOutboxRepository(store)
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
                    var queuedEntry = entry
                    val message = queuedEntry.message
                    val group = groups[message.groupId]
                    trace(
                        "drain-outbox entry message=${message.messageId.toHex().take(8)} " +
                            "group=${message.groupId.toHex().take(8)} " +
                            "pending=${queuedEntry.pendingRecipientIds.size} status=${message.status}"
                    )
                    // FAILED messages are left in the queue and are not retried by this loop.
                    if (message.status == GroupMessageStatus.FAILED) {
                        trace("drain-outbox skip-failed message=${message.messageId.toHex().take(8)}")
                        continue
                    }
                    // An entry with nothing pending is closed and marked SENT without publishing
                    // anything.
                    if (queuedEntry.pendingRecipientIds.isEmpty()) {
                        store.transaction {
                            finishEmptyPending(outboxRepository, message, messagesRepository, queuedEntry)
                        }
                        // Status promotion runs after the transaction commits; with no local data
                        // store it is skipped.
                        context.localDataStore?.promoteMessageStatus(
                            message.groupId,
                            message.messageId,
                            GroupMessageStatus.SENT
                        )
                        trace("drain-outbox mark-sent-empty message=${message.messageId.toHex().take(8)}")
                        changed = true
                        continue
                    }
                    // Iterates a snapshot because queuedEntry is reassigned inside the loop.
                    for (recipientPrincipalId in queuedEntry.pendingRecipientIds.toList()) {
                        yield()
                        // P2P messages carry no group id on the wire and are the only ones that
                        // carry the owner's display name.
                        val isP2P = group != null && isP2pGroup(group)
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
                        // A timeout is caught here as well, so it takes the failure path like any
                        // publish error.
                        val publish = runCatching {
                            withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                                publishMessage(recipientPrincipalId, bodyWithGroupMeta)
                            }
                        }
                        if (publish.isSuccess) {
                            trace(
                                "drain-outbox publish-ok message=${message.messageId.toHex().take(8)} " +
                                    "recipient=${recipientPrincipalId.toHex().take(8)}"
                            )
                            // Read before removal: with 3 pending the checks see 3, 2, then 1, so
                            // only the final success marks the message SENT.
                            val isLastRemainingRecipient = queuedEntry.pendingRecipientIds.size == 1
                            store.transaction {
                                removeRecipient(
                                    outboxRepository,
                                    message,
                                    recipientPrincipalId,
                                    isLastRemainingRecipient,
                                    messagesRepository,
                                    queuedEntry
                                )
                            }
                            // Keeps the local copy matching storage so the next recipient's
                            // last-recipient check and any recorded failure see only undelivered
                            // recipients.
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
                            // The entry passed here already excludes recipients delivered earlier
                            // in this pass.
                            store.transaction {
                                recordFailure(outboxRepository, message, publish, messagesRepository, queuedEntry)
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
                // Failed publishes do not set changed.
                changed
            }
        }.onFailure { error ->
            trace("drain-outbox failed error=${error.message}")
        }.getOrDefault(false)
    }

    suspend fun hasQueuedOutbox(): Boolean = withStore { store ->
        GroupOutboxRepository(store).hasQueued()
    }

    suspend fun upsertGroupToServer(group: Group) {
        withStore { store ->
            GroupsRepository(store).upsertGroup(group)
        }
    }

}
