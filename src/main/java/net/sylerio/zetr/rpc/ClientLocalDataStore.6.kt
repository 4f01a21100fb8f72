package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.ListSerializer
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId

class ClientLocalDataStore {

    private val messageFlows = HashMap<GroupId, MutableStateFlow<List<GroupMessage>>>()
    /**
     * Serializes each load-modify-save cycle, so two concurrent updates to the same group cannot
     * both read the old list and overwrite each other's change.
     */
    private val storageMutex = Mutex()

    companion object {
        private fun messagesKey(groupId: GroupId): String =
            "msg/${groupId.id.toHex()}"

        private fun lastReadAtKey(groupId: GroupId): String =
            "last_read/${groupId.id.toHex()}"
    }

    /**
     * Replaces the stored message that has the same id, saves the list and updates
     * the group's flow. Returns false if no such message is stored.
     */
    suspend fun updateMessage(message: GroupMessage): Boolean = storageMutex.withLock {
        yield()
        val list = loadMessages(message.groupId)
        // Only the first message with a matching id is replaced.
        val idx = list.indexOfFirst { it.messageId == message.messageId }
        if (idx >= 0) {
            val mutableList = list.toMutableList()
            mutableList[idx] = message
            yield()
            save(
                messagesKey(message.groupId),
                ListSerializer(GroupMessage.serializer()),
                mutableList
            )
            messageFlows[message.groupId]?.value = mutableList
            true
        } else false
    }

    /**
     * Raises the status of a stored message only if the new status is higher.
     * Returns true if the message was changed.
     */
    suspend fun promoteMessageStatus(
        groupId: GroupId,
        messageId: MessageId,
        newStatus: GroupMessageStatus
    ): Boolean = storageMutex.withLock {
        yield()
        val list = loadMessages(groupId)
        val idx = list.indexOfFirst { it.messageId == messageId }
        if (idx >= 0) {
            val message = list[idx]
            // An equal or lower status is ignored, so a late or repeated status never moves a
            // message backwards.
            if (message.status < newStatus) {
                val mutableList = list.toMutableList()
                mutableList[idx] = message.copy(status = newStatus)
                yield()

                save(
                    messagesKey(groupId),
                    ListSerializer(GroupMessage.serializer()),
                    mutableList
                )
                // The flow is set only after saving, so observers never see an unsaved list;
                // groups without a flow are still saved.
                messageFlows[groupId]?.value = mutableList
                true
            } else false
        } else false
    }

}
