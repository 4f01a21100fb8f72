package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.ListSerializer
import selnero.GroupId
import selnero.GroupMessage
import selnero.MessageId
import java.util.LinkedHashMap

class ClientLocalDataStore {
    private val mutex = Mutex()
    private val messageFlows = hashMapOf<GroupId, MutableStateFlow<List<GroupMessage>>>()

    companion object {
        private fun messagesKey(groupId: GroupId): String = "msg/${groupId.id.toHex()}"
        private fun lastReadAtKey(groupId: GroupId): String = "last_read/${groupId.id.toHex()}"
    }

    /**
     * The lock makes load, merge and save one step, so concurrent merges cannot overwrite each
     * other's writes.
     */
    suspend fun mergeMessages(groupId: GroupId, messages: List<GroupMessage>): Int = mutex.withLock {
        if (messages.isEmpty()) return@withLock 0
        yield()

        val current = loadMessages(groupId)
        val messageMap = current.associateByTo(LinkedHashMap()) { it.messageId }

        // Counts incoming messages that are new or differ from the stored copy
        var addedCount = 0
        for (msg in messages) {
            if (messageMap[msg.messageId] != msg) {
                messageMap[msg.messageId] = msg
                addedCount++
            }
        }
        if (addedCount == 0) return@withLock 0

        // sortedBy is stable, so messages with equal createdAtMillis keep map order: stored ones
        // first, then new ids in arrival order.
        val all = messageMap.values.sortedBy { it.createdAtMillis }

        val updated = all
        yield()
        save(messagesKey(groupId), ListSerializer(GroupMessage.serializer()), updated)

        // Observers see the list only after it is saved, and only if a flow exists for this group.
        messageFlows[groupId]?.let { it.value = updated }
        addedCount
    }

    suspend fun deleteMessage(groupId: GroupId, messageId: MessageId): Boolean = mutex.withLock {
        yield()

        val current = loadMessages(groupId)
        val updated = current.filterNot { it.messageId == messageId }
        // Equal sizes mean no message had this id. Otherwise every match is removed.
        if (current.size == updated.size) return@withLock false

        yield()
        save(messagesKey(groupId), ListSerializer(GroupMessage.serializer()), updated)
        messageFlows[groupId]?.let { it.value = updated }
        true
    }
}
