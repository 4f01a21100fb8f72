/*
 * Keeps a persisted queue of outgoing group messages, each holding the recipients still owed a
 * copy plus retry and failure details. Every change loads the whole list, rebuilds it and writes
 * it back. enqueue adds or replaces an entry, and markRecipientSent trims the pending recipients
 * and drops the entry when none remain. updateFailure flags an entry FAILED and counts the
 * attempt, prepareRetry puts it back to QUEUED, and markSent removes it outright. In the
 * store-level forms, result flags are set inside the update lambda and read after update returns.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Slot key paired with NAMESPACE in every load, save and update in this class.
 */
private const val SLOT_GROUP_OUTBOX = "group_outbox"

/**
 * The whole outbox is serialized as one value, so any single change rewrites every entry.
 */
private val GROUP_OUTBOX_SERIALIZER: KSerializer<List<QueuedGroupMessage>> =
    ListSerializer(QueuedGroupMessage.serializer())

/**
 * Persists the group outbox as one list under "selnero"/"group_outbox". Each operation has a
 * store-level form that goes through store.update and a form that reads and writes inside a
 * caller's transaction.
 */
class GroupOutboxRepository(
    private val store: PersonalSelfStore,
) {
    // A failed load is treated as an empty outbox.
    suspend fun loadQueued(): List<QueuedGroupMessage> =
        runCatching { store.load(NAMESPACE, SLOT_GROUP_OUTBOX, GROUP_OUTBOX_SERIALIZER) }.getOrNull()
            .orEmpty()

    // Same empty-on-failure rule as the store-level load, but it reads through the caller's
    // transaction.
    suspend fun loadQueued(
        transaction: PersonalSelfStore.Transaction
    ): List<QueuedGroupMessage> =
        runCatching { transaction.load(NAMESPACE, SLOT_GROUP_OUTBOX, GROUP_OUTBOX_SERIALIZER) }.getOrNull()
            .orEmpty()

    // Reads through the store-level load, not inside any transaction.
    suspend fun hasQueuedMessages(): Boolean =
        loadQueued().isNotEmpty()

    // Overwrites the slot with entries exactly as given; unlike enqueue, it neither removes
    // duplicates nor sorts.
    suspend fun saveQueued(entries: List<QueuedGroupMessage>) {
        store.save(
            NAMESPACE,
            SLOT_GROUP_OUTBOX,
            entries,
            GROUP_OUTBOX_SERIALIZER
        )
    }

    suspend fun saveQueued(
        transaction: PersonalSelfStore.Transaction,
        entries: List<QueuedGroupMessage>
    ) {
        transaction.save(
            NAMESPACE,
            SLOT_GROUP_OUTBOX,
            entries,
            GROUP_OUTBOX_SERIALIZER
        )
    }

    // Entries are keyed by messageId, so enqueuing an id that is already queued replaces that
    // entry with a freshly built one. Recipients are deduplicated, so [a, b, a] is stored as [a,
    // b]. The result is re-sorted by queuedAtMs.
    suspend fun enqueue(
        message: GroupMessage,
        pendingRecipientIds: List<PrincipalId>,
        messagePageIndex: Long? = null
    ) {
        store.update(
            NAMESPACE,
            SLOT_GROUP_OUTBOX,
            GROUP_OUTBOX_SERIALIZER
        ) { stored ->
            stored.orEmpty().associateBy { it.message.messageId }.toMutableMap().apply {
                // put overwrites any entry with the same id. The later sortedBy is stable, so
                // entries with equal queuedAtMs keep their map order.
                put(
                    message.messageId,
                    QueuedGroupMessage(
                        message = message,
                        pendingRecipientIds = pendingRecipientIds.distinct(),
                        messagePageIndex = messagePageIndex
                    )
                )
            }.values.sortedBy { it.queuedAtMs }
        }
    }

    suspend fun enqueue(
        transaction: PersonalSelfStore.Transaction,
        message: GroupMessage,
        pendingRecipientIds: List<PrincipalId>,
        messagePageIndex: Long? = null
    ) {
        // Same rebuild as the store-level enqueue, but the read and write both go through the
        // caller's transaction.
        val next = loadQueued(transaction).associateBy { it.message.messageId }.toMutableMap().apply {
            put(
                message.messageId,
                QueuedGroupMessage(
                    message = message,
                    pendingRecipientIds = pendingRecipientIds.distinct(),
                    messagePageIndex = messagePageIndex
                )
            )
        }.values.sortedBy { it.queuedAtMs }
        // Written unconditionally, because enqueue always changes or adds an entry.
        saveQueued(transaction, next)
    }

    // Removes the entry whatever recipients are still pending. Returns true only when an entry
    // with this id existed.
    suspend fun markSent(messageId: MessageId): Boolean {
        var changed = false
        store.update(
            NAMESPACE,
            SLOT_GROUP_OUTBOX,
            GROUP_OUTBOX_SERIALIZER
        ) { stored ->
            val all = stored.orEmpty()
            val next = all.filterNot { it.message.messageId == messageId }
            changed = next.size != all.size
            // When nothing matched, this hands back the original value, which is null if the slot
            // was never written.
            if (changed) next else stored
        }
        return changed
    }

    suspend fun markSent(
        transaction: PersonalSelfStore.Transaction,
        messageId: MessageId
    ): Boolean {
        val all = loadQueued(transaction)
        val next = all.filterNot { it.message.messageId == messageId }
        val changed = next.size != all.size
        // Skips the write when the id was not queued, so the transaction is left untouched.
        if (changed) {
            saveQueued(transaction, next)
        }
        return changed
    }

    // For the matching entry, sets status FAILED, adds one to retryCount (2 becomes 3) and records
    // the attempt time and reason. Pending recipients are kept. attemptedAtMs defaults to the
    // current system clock. Returns false when the id is not queued.
    suspend fun updateFailure(
        messageId: MessageId,
        failureReason: String?,
        attemptedAtMs: Long = Clock.System.now().toEpochMilliseconds()
    ): Boolean {
        var updated = false
        store.update(
            NAMESPACE,
            SLOT_GROUP_OUTBOX,
            GROUP_OUTBOX_SERIALIZER
        ) { stored ->
            val next = stored.orEmpty().map { entry ->
                if (entry.message.messageId != messageId) {
                    entry
                } else {
                    updated = true
                    entry.copy(
                        message = entry.message.copy(status = GroupMessageStatus.FAILED),
                        retryCount = entry.retryCount + 1,
                        lastAttemptAtMs = attemptedAtMs,
                        lastFailureReason = failureReason
                    )
                }
            }
            // Only a match changes the list; otherwise the stored value is passed back as it was.
            if (updated) next else stored
        }
        return updated
    }

    // Transaction form of updateFailure. It saves only when a matching entry was found.
    suspend fun updateFailure(
        transaction: PersonalSelfStore.Transaction,
        messageId: MessageId,
        failureReason: String?,
        attemptedAtMs: Long = Clock.System.now().toEpochMilliseconds()
    ): Boolean {
        var updated = false
        val next = loadQueued(transaction).map { entry ->
            if (entry.message.messageId != messageId) {
                entry
            } else {
                updated = true
                entry.copy(
                    message = entry.message.copy(status = GroupMessageStatus.FAILED),
                    retryCount = entry.retryCount + 1,
                    lastAttemptAtMs = attemptedAtMs,
                    lastFailureReason = failureReason
                )
            }
        }
        if (updated) {
            saveQueued(transaction, next)
        }
        return updated
    }

    // Replaces the stored message with the caller's copy, forced to QUEUED, and clears the last
    // attempt time and failure reason. retryCount and pending recipients carry over, so the retry
    // history survives.
    suspend fun prepareRetry(message: GroupMessage): Boolean {
        var updatedMessage = false
        store.update(
            NAMESPACE,
            SLOT_GROUP_OUTBOX,
            GROUP_OUTBOX_SERIALIZER
        ) { stored ->
            val next = stored.orEmpty().map { entry ->
                if (entry.message.messageId != message.messageId) {
                    entry
                } else {
                    updatedMessage = true
                    entry.copy(
                        message = message.copy(status = GroupMessageStatus.QUEUED),
                        lastAttemptAtMs = null,
                        lastFailureReason = null
                    )
                }
            }
            // Unmatched ids leave the stored value as it was, and the method returns false.
            if (updatedMessage) next else stored
        }
        return updatedMessage
    }

    // Transaction form of prepareRetry. It writes only when the message is found.
    suspend fun prepareRetry(
        transaction: PersonalSelfStore.Transaction,
        message: GroupMessage
    ): Boolean {
        var updatedMessage = false
        val next = loadQueued(transaction).map { entry ->
            if (entry.message.messageId != message.messageId) {
                entry
            } else {
                updatedMessage = true
                entry.copy(
                    message = message.copy(status = GroupMessageStatus.QUEUED),
                    lastAttemptAtMs = null,
                    lastFailureReason = null
                )
            }
        }
        if (updatedMessage) {
            saveQueued(transaction, next)
        }
        return updatedMessage
    }

    // Removes one recipient from the entry's pending list. With pending [a, b], marking b leaves
    // [a]; marking a afterwards removes the whole entry. Returns true whenever the message is
    // queued, even if the recipient was not pending.
    suspend fun markRecipientSent(messageId: MessageId, recipientId: PrincipalId): Boolean {
        var updatedMessage = false
        store.update(
            NAMESPACE,
            SLOT_GROUP_OUTBOX,
            GROUP_OUTBOX_SERIALIZER
        ) { stored ->
            val next = stored.orEmpty().mapNotNull { entry ->
                if (entry.message.messageId != messageId) {
                    entry
                } else {
                    updatedMessage = true
                    val pending = entry.pendingRecipientIds.filterNot { it == recipientId }
                    // mapNotNull drops the entry once its last pending recipient is gone, which
                    // ends its life in the outbox.
                    if (pending.isEmpty()) null else entry.copy(pendingRecipientIds = pending)
                }
            }
            if (updatedMessage) next else stored
        }
        return updatedMessage
    }

    // Transaction form of markRecipientSent. It saves only when the message was found.
    suspend fun markRecipientSent(
        transaction: PersonalSelfStore.Transaction,
        messageId: MessageId,
        recipientId: PrincipalId
    ): Boolean {
        var updatedMessage = false
        val next = loadQueued(transaction).mapNotNull { entry ->
            if (entry.message.messageId != messageId) {
                entry
            } else {
                updatedMessage = true
                val pending = entry.pendingRecipientIds.filterNot { it == recipientId }
                if (pending.isEmpty()) null else entry.copy(pendingRecipientIds = pending)
            }
        }
        // The save also persists the removal of an entry whose pending list became empty.
        if (updatedMessage) {
            saveQueued(transaction, next)
        }
        return updatedMessage
    }
}
