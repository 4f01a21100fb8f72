package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.ListSerializer
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage

class ClientLocalDataStore {

    private val mutex = Mutex()

    private val messageFlows = HashMap<GroupId, MutableStateFlow<List<GroupMessage>>>()

    suspend fun findGroup(groupId: GroupId): Group? =
        loadGroups().firstOrNull { group -> group.groupId == groupId }

    suspend fun messagesFlow(groupId: GroupId): StateFlow<List<GroupMessage>> =
        mutex.withLock {
            messageFlows[groupId]
                ?: MutableStateFlow(loadMessages(groupId)).also { flow ->
                    messageFlows[groupId] = flow
                }
        }

    // Returns false if a message with the same id is already stored.
    suspend fun appendMessage(message: GroupMessage): Boolean =
        mutex.withLock {
            val groupId = message.groupId
            yield()
            val messages = loadMessages(groupId)
            if (messages.any { it.messageId == message.messageId }) return@withLock false
            val updated = messages
                .plus(message)
                .sortedBy { it.messageId }
            yield()
            save(messagesKey(groupId), ListSerializer(GroupMessage.serializer()), updated)
            // Only a flow already handed out is updated; a group with no flow yet reads the saved
            // list when one is first requested.
            messageFlows[groupId]?.value = updated
            true
        }

    suspend fun seedMessages(
        groupId: GroupId,
        messages: List<GroupMessage>,
    ): Int =
        mergeMessages(groupId, messages)

    companion object {
        private fun messagesKey(groupId: GroupId): String =
            "msg/${groupId.id.toHex()}"

        private fun lastReadAtKey(groupId: GroupId): String =
            "last_read/${groupId.id.toHex()}"
    }
}
