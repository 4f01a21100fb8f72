package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import selnero.Group
import selnero.GroupId
import selnero.directPeerDisplayNameHint
import selnero.isDirectRoom
import selnero.senderDisplayNameFromMetadata
import selnero.withDirectPeerDisplayNameHint

/**
 * Local store of the client's groups and messages; group updates are serialized with a mutex.
 */
class ClientLocalDataStore(
    private val storage: LocalStorage
) {
    /**
     * Serializes the load-merge-save cycle; without it two concurrent upserts could read the same
     * list and the later save would drop the other's group.
     */
    private val mutex = Mutex()

    private val _groups = MutableStateFlow<List<Group>>(emptyList())

    /**
     * A reactive list of groups currently tracked by the client.
     */
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    /**
     * Save or update a group in the local store.
     *
     * @param group The [Group] object received from the server.
     */
    suspend fun upsertGroupFromServer(group: Group) = mutex.withLock {
        // Read before merging so the stored copy can be passed on; null when the group is new.
        val existing = loadGroups().firstOrNull { it.groupId == group.groupId }
        val patched = group.withLocalDirectPeerDisplayNameHintFrom(existing)
        val groups = buildMergedGroups(patched)
        // Persisted before publishing, so observers never see a list that failed to save.
        save("groups", ListSerializer(Group.serializer()), groups)
        _groups.value = groups
    }

    private suspend fun buildMergedGroups(group: Group): List<Group> {
        // Duplicate ids in storage collapse to the last one; a replaced group keeps its position
        // and a new one is appended.
        val current = loadGroups().associateBy { it.groupId }.toMutableMap()
        current[group.groupId] = group
        return current.values.toList()
    }

    /**
     * Fills in missing direct peer display name hints from the latest message of the peer
     * that carries a sender display name, saving the groups if anything changed.
     */
    private suspend fun repairDirectPeerDisplayNameHints(groups: List<Group>): List<Group> {
        var changed = false
        val patched = groups.map { group ->
            if (!group.isDirectRoom || group.directPeerDisplayNameHint() != null) return@map group
            // A direct room without exactly one member gets no name from messages.
            val peerId = group.memberPrincipalIds.singleOrNull()
            val displayName = if (peerId != null) {
                loadMessages(group.groupId)
                    .asReversed()
                    .firstOrNull { it.senderPrincipalId == peerId && it.body.senderDisplayNameFromMetadata() != null }
                    ?.body
                    ?.senderDisplayNameFromMetadata()
            } else null
            val updated = group.withDirectPeerDisplayNameHint(displayName)
            // Only real changes mark the list dirty, which avoids needless writes.
            if (updated != group) changed = true
            updated
        }
        if (changed) save("groups", ListSerializer(Group.serializer()), patched)
        return patched
    }

    /**
     * Load the list of groups from local storage.
     *
     * @return A list of [Group] objects.
     */
    suspend fun loadGroups(): List<Group> {
        // A missing key yields an empty list.
        return load("groups", ListSerializer(Group.serializer())) ?: emptyList()
    }

    companion object {
        private fun messagesKey(groupId: GroupId): String = "msg/" + groupId.data.toHex()

        private fun lastReadAtKey(groupId: GroupId): String = "last_read/" + groupId.data.toHex()
    }

}
