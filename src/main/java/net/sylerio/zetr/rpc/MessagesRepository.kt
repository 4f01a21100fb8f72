package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageAck
import selnero.MessageId

/**
 * The meta and page prefixes differ, so a listKeys scan can tell the two slot kinds apart.
 */
private const val SLOT_META_PREFIX = "meta."

private const val SLOT_PAGE_PREFIX = "page."

private const val DEFAULT_PAGE_SIZE = 64

/** Where a stored message sits: the page that holds it. */
data class MessageLocation(val pageIndex: Long)

/**
 * Messages of each group, kept in pages of [DEFAULT_PAGE_SIZE] in [PersonalSelfStore], in the
 * order they were appended, with one meta slot per group naming its last page.
 */
class MessagesRepository(private val store: PersonalSelfStore) {

    companion object {
        private const val NAMESPACE = "selnero.messages"

        const val READ_MARKS_NAMESPACE = "zetr.read_marks"

        /** Statuses an ack may move to DELIVERED. */
        private val ACKABLE = setOf(
            GroupMessageStatus.QUEUED,
            GroupMessageStatus.SENDING,
            GroupMessageStatus.SENT,
            GroupMessageStatus.FAILED,
        )
    }

    /** Appends [message] unless its id is already stored; null for a duplicate. */
    suspend fun appendAndLocate(transaction: PersonalSelfStore.Transaction, message: GroupMessage): MessageLocation? {
        if (findMessageLocation(transaction, message.groupId, message.messageId) != null) return null
        val meta = loadMeta(transaction, message.groupId)
        val last = loadPage(transaction, message.groupId, meta.lastPageIndex)
        // A full last page starts the next one.
        val page = if (last.messages.size < DEFAULT_PAGE_SIZE) last
        else GroupMessagesPage(message.groupId, meta.lastPageIndex + 1)
        transaction.save(NAMESPACE, pageSlot(message.groupId, page.pageIndex), page.copy(messages = page.messages + message), GroupMessagesPage.serializer())
        transaction.save(
            NAMESPACE, metaSlot(message.groupId),
            meta.copy(lastPageIndex = page.pageIndex, totalMessages = meta.totalMessages + 1),
            GroupMessagesMeta.serializer(),
        )
        return MessageLocation(page.pageIndex)
    }

    suspend fun append(transaction: PersonalSelfStore.Transaction, message: GroupMessage): Boolean =
        appendAndLocate(transaction, message) != null

    suspend fun append(message: GroupMessage): Boolean = store.transaction { append(this, message) }

    suspend fun findMessageLocation(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
        messageId: MessageId,
    ): MessageLocation? {
        val meta = loadMeta(transaction, groupId)
        // Newest pages first: recent messages are the ones looked up most.
        for (index in meta.lastPageIndex downTo 0L) {
            if (loadPage(transaction, groupId, index).messages.any { it.messageId == messageId })
                return MessageLocation(index)
        }
        return null
    }

    suspend fun findMessage(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
        messageId: MessageId,
        pageIndexHint: Long? = null,
    ): GroupMessage? {
        val pageIndex = pageIndexHint?.takeIf { hint ->
            loadPage(transaction, groupId, hint).messages.any { it.messageId == messageId }
        } ?: findMessageLocation(transaction, groupId, messageId)?.pageIndex ?: return null
        return loadPage(transaction, groupId, pageIndex).messages.firstOrNull { it.messageId == messageId }
    }

    suspend fun get(groupId: GroupId, messageId: MessageId): GroupMessage? =
        store.transaction { findMessage(this, groupId, messageId) }

    /** Replaces the stored message with the same id in place; false when it is not stored. */
    suspend fun replace(
        transaction: PersonalSelfStore.Transaction,
        message: GroupMessage,
        pageIndexHint: Long? = null,
    ): Boolean {
        val pageIndex = pageIndexHint?.takeIf { hint ->
            loadPage(transaction, message.groupId, hint).messages.any { it.messageId == message.messageId }
        } ?: findMessageLocation(transaction, message.groupId, message.messageId)?.pageIndex ?: return false
        val page = loadPage(transaction, message.groupId, pageIndex)
        val updated = page.messages.map { if (it.messageId == message.messageId) message else it }
        transaction.save(NAMESPACE, pageSlot(message.groupId, pageIndex), page.copy(messages = updated), GroupMessagesPage.serializer())
        return true
    }

    suspend fun replace(message: GroupMessage): Boolean = store.transaction { replace(this, message) }

    /** Replaces the message when stored, appends it otherwise. */
    suspend fun put(message: GroupMessage) {
        store.transaction { if (!replace(this, message)) append(this, message) }
    }

    suspend fun loadAll(transaction: PersonalSelfStore.Transaction, groupId: GroupId): List<GroupMessage> {
        val meta = loadMeta(transaction, groupId)
        return (0L..meta.lastPageIndex).flatMap { loadPage(transaction, groupId, it).messages }
    }

    suspend fun loadAll(groupId: GroupId): List<GroupMessage> = store.transaction { loadAll(this, groupId) }

    /**
     * Rebuilds the meta slot from the pages actually stored (a meta left behind by an interrupted
     * write names the wrong last page or count), and saves it only when it differs.
     */
    suspend fun repairGroup(transaction: PersonalSelfStore.Transaction, groupId: GroupId) {
        val meta = loadMeta(transaction, groupId)
        var lastPageIndex = 0L
        var total = 0L
        var index = 0L
        while (true) {
            val page = transaction.load(NAMESPACE, pageSlot(groupId, index), GroupMessagesPage.serializer())
            if (page == null && index > meta.lastPageIndex) break
            if (page != null) {
                lastPageIndex = index
                total += page.messages.size
            }
            index++
        }
        val repaired = GroupMessagesMeta(groupId, lastPageIndex, total)
        if (repaired != meta) transaction.save(NAMESPACE, metaSlot(groupId), repaired, GroupMessagesMeta.serializer())
    }

    /** Marks an own message DELIVERED; false when it is not stored or already past that point. */
    internal suspend fun applyAck(groupId: GroupId, ack: MessageAck): Boolean = store.transaction {
        val message = findMessage(this, groupId, ack.messageId) ?: return@transaction false
        if (message.status !in ACKABLE) return@transaction false
        replace(this, message.copy(status = GroupMessageStatus.DELIVERED))
    }

    /** Last message and count of others' messages created after [lastReadAtMs]. */
    suspend fun loadGroupStateDirect(groupId: BinaryData, ownerPrincipalId: BinaryData, lastReadAtMs: Long): GroupMessageState {
        val messages = loadAll(GroupId(groupId))
        return GroupMessageState(
            lastMessage = messages.lastOrNull(),
            unreadCount = messages.count {
                it.senderPrincipalId.value != ownerPrincipalId && it.body.createdAt.toEpochMilliseconds() > lastReadAtMs
            },
        )
    }

    private suspend fun loadMeta(transaction: PersonalSelfStore.Transaction, groupId: GroupId): GroupMessagesMeta =
        transaction.load(NAMESPACE, metaSlot(groupId), GroupMessagesMeta.serializer()) ?: GroupMessagesMeta(groupId)

    private suspend fun loadPage(transaction: PersonalSelfStore.Transaction, groupId: GroupId, pageIndex: Long): GroupMessagesPage =
        transaction.load(NAMESPACE, pageSlot(groupId, pageIndex), GroupMessagesPage.serializer())
            ?: GroupMessagesPage(groupId, pageIndex)

    private fun metaSlot(groupId: GroupId) = SLOT_META_PREFIX + groupId.toHex()

    private fun pageSlot(groupId: GroupId, pageIndex: Long) = SLOT_PAGE_PREFIX + groupId.toHex() + "." + pageIndex
}
