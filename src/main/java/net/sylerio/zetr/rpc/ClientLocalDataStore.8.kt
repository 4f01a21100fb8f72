package net.sylerio.zetr.rpc

import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.GroupId

class ClientLocalDataStore(
    private val raw: LocalStore,
) {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val mutex = Mutex()

    // Per-group last read flow
    private val lastReadFlows = HashMap<GroupId, MutableStateFlow<Long>>()

    // Only moves the last-read timestamp forward; older values are ignored.
    suspend fun updateLastReadAtMs(groupId: BinaryData, atMs: Long) = mutex.withLock {
        // Both steps run under the mutex, so concurrent calls cannot interleave check and save.
        val current = loadLastReadAtMs(groupId)
        if (atMs > current) {
            save(lastReadAtKey(groupId), Long.serializer(), atMs)
            // Updates only a flow already created for this group.
            lastReadFlows[GroupId(groupId)]?.value = atMs
        }
    }

    private suspend fun loadLastReadAtMs(groupId: BinaryData): Long {
        // A never-read group loads as 0, so any positive timestamp is saved the first time.
        return load(lastReadAtKey(groupId), Long.serializer()) ?: 0L
    }

    // Pending group sync management
    suspend fun getPendingGroupSyncs(): List<GroupId> {
        // A missing key reads as an empty list.
        return load("pending_sync", ListSerializer(GroupId.serializer())) ?: emptyList()
    }

    suspend fun clearPendingSync(groupId: BinaryData) = mutex.withLock {
        val current = getPendingGroupSyncs().toMutableList()
        // Saves only if something was removed; clearing a non-pending group writes nothing.
        if (current.remove(GroupId(groupId))) {
            save("pending_sync", ListSerializer(GroupId.serializer()), current)
        }
    }

    // The caller must already hold [mutex].
    private suspend fun markPendingSyncUnlocked(groupId: BinaryData) {
        val current = getPendingGroupSyncs().toMutableList()
        // Keeps each group at most once in the list.
        if (!current.contains(GroupId(groupId))) {
            current.add(GroupId(groupId))
            save("pending_sync", ListSerializer(GroupId.serializer()), current)
        }
    }

    suspend fun close() {
        scope.cancel()
        raw.close()
    }

    companion object {
        private fun messagesKey(groupId: BinaryData) = "msg/${groupId.toHex()}"

        private fun lastReadAtKey(groupId: BinaryData) = "last_read/${groupId.toHex()}"
    }
}
