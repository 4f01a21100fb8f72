package net.sylerio.zetr.rpc

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.trace.ZetrTrace
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.directPeerDisplayNameHint
import selnero.isDirectRoom
import selnero.senderDisplayNameFromMetadata
import selnero.withDirectPeerDisplayNameHint

/**
 * For a direct room without its own peer display name hint, takes the hint from
 * the local copy of the group. Once a hint is present, keep it.
 */
internal fun Group.withLocalDirectPeerDisplayNameHintFrom(localGroup: Group?): Group {
    // Non-direct rooms and rooms that already have a hint are returned unchanged.
    if (!isDirectRoom() || directPeerDisplayNameHint() != null)
        return this
    // Passes null when the local group is null or has no hint.
    return withDirectPeerDisplayNameHint(localGroup?.directPeerDisplayNameHint())
}

/**
 * Client-side local data store.
 *
 * Holds in-memory state observable via [contacts] and [groups], persisted through
 * [LocalStore]. A single [mutex] prevents concurrent read-modify-write
 * races on [_contacts] / [_groups].
 *
 * Stores values using bipack binary serialization
 * via LocalStore key-value persistence.
 *
 * Key structure:
 * - `msg/<groupHex>` → messages of a group
 * - `last_read/<groupHex>` → last read timestamp
 */
class ClientLocalDataStore(
    private val raw: LocalStore,
    /** Principal's public ID. */
    val principalId: PrincipalId,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    /**
     * Serializes each load-modify-save cycle, so two concurrent updates to the same group cannot
     * both read the old list and overwrite each other's change. It also guards lastReadFlows.
     * Kotlin's Mutex is not reentrant, so code holding it must not call the locking methods here.
     */
    private val mutex = Mutex()

    private var schemaReady = false
    private val schemaMutex = Mutex()

    // ── StateFlows ────────────────────────────────────────────────────────────

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    private val _groups = MutableStateFlow<List<Group>>(emptyList())

    /**
     * A reactive list of groups currently tracked by the client.
     */
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    private val messageFlows = HashMap<GroupId, MutableStateFlow<List<GroupMessage>>>()

    // Per-group last read flow
    private val lastReadFlows = HashMap<GroupId, MutableStateFlow<Long>>()

    companion object {
        private const val CONTACTS_KEY = "contacts"
        private const val GROUPS_KEY = "groups"

        private const val LOCAL_STORAGE_SCHEMA_VERSION = 1
        private const val SCHEMA_VERSION_KEY = "schema_version"
        private const val PENDING_SYNC_KEY = "pending_sync"

        // Storage keys for a group's messages and its last-read time.
        /**
         * Distinct prefixes keep a group's message and last-read entries from colliding under one
         * hex id.
         */
        private fun messagesKey(groupId: GroupId) = "msg/${groupId.toHex()}"
        private fun lastReadAtKey(groupId: GroupId) = "last_read/${groupId.toHex()}"

        /** Maximum number of messages kept per group cache before trimming the oldest. */
        const val MAX_MESSAGES = 500
    }

    init {
        // Runs without waiting, so both flows publish empty lists until this first reload
        // completes.
        scope.launch { reloadFromDisk() }
    }

    // ── Public methods ────────────────────────────────────────────────────────

    /** Reloads groups (with repaired peer display-name hints) and contacts from the local store. */
    suspend fun reloadFromDisk() {
        // Both lists are replaced under the same lock as writers, so a concurrent upsert cannot be
        // overwritten by stale disk data mid-reload.
        mutex.withLock {
            _groups.value = repairDirectPeerDisplayNameHints(loadGroups())
            _contacts.value = loadContacts()
        }
    }

    /** Merges [group] into the stored group list, persists it and marks the group for sync. */
    suspend fun upsertGroup(group: Group) {
        mutex.withLock {
            val updated = buildMergedGroups(group)
            // Saving before publishing means a failed save leaves the flow on its old value, so
            // observers never see a group list that was not persisted.
            save(GROUPS_KEY, ListSerializer(Group.serializer()), updated)
            _groups.value = updated
            // Uses the unlocked variant because [mutex] is already held here, and a kotlinx Mutex
            // is not reentrant; locking again would suspend forever.
            markPendingSyncUnlocked(group.groupId)
        }
    }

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
        save(GROUPS_KEY, ListSerializer(Group.serializer()), groups)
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
            if (!group.isDirectRoom() || group.directPeerDisplayNameHint() != null) return@map group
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
        if (changed) save(GROUPS_KEY, ListSerializer(Group.serializer()), patched)
        return patched
    }

    /**
     * Load the list of groups from local storage.
     *
     * @return A list of [Group] objects.
     */
    suspend fun loadGroups(): List<Group> {
        // A missing key yields an empty list.
        return load(GROUPS_KEY, ListSerializer(Group.serializer())) ?: emptyList()
    }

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
                .sortedWith(ClientLocalDataStoreAppendMessageComparator<GroupMessage>())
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

        // sortedWith is stable, so messages with equal createdAt keep map order: stored ones
        // first, then new ids in arrival order.
        val updated = messageMap.values.sortedWith(ClientLocalDataStoreMergeMessagesComparator<GroupMessage>())

        yield()
        save(messagesKey(groupId), ListSerializer(GroupMessage.serializer()), updated)

        // Observers see the list only after it is saved, and only if a flow exists for this group.
        messageFlows[groupId]?.let { it.value = updated }
        addedCount
    }

    /** Removes the group, its messages and its read mark from the store. */
    suspend fun deleteGroup(groupId: GroupId) = mutex.withLock {
        val groups = loadGroups().filterNot { it.groupId == groupId }
        save(GROUPS_KEY, ListSerializer(Group.serializer()), groups)
        _groups.value = groups
        runCatching { raw.delete(messagesKey(groupId)) }
        runCatching { raw.delete(lastReadAtKey(groupId)) }
        messageFlows[groupId]?.let { it.value = emptyList() }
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

    /**
     * Replaces the stored message that has the same id, saves the list and updates
     * the group's flow. Returns false if no such message is stored.
     */
    suspend fun updateMessage(message: GroupMessage): Boolean = mutex.withLock {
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
    ): Boolean = mutex.withLock {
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

    /**
     * A missing key gives an empty list.
     */
    suspend fun loadMessages(groupId: GroupId): List<GroupMessage> =
        load(messagesKey(groupId), ListSerializer(GroupMessage.serializer())) ?: emptyList()

    // Merges the given contacts into the stored ones by principal id; given contacts win.
    suspend fun upsertContacts(contacts: List<Contact>) {
        mutex.withLock {
            // The right-hand map wins in `existing + up`. Within `contacts`, the last entry with a
            // given principalId is the one kept.
            val existing = loadContacts().associateBy { it.principalId }
            val up = contacts.associateBy { it.principalId }
            (existing + up).values.toList().also { merged ->
                save(
                    CONTACTS_KEY,
                    ListSerializer(Contact.serializer()),
                    merged
                )
                // Published only after save, inside the lock, so collectors see what was written.
                _contacts.value = merged
            }
        }
    }

    suspend fun loadContacts(): List<Contact> =
        load(CONTACTS_KEY, ListSerializer(Contact.serializer())) ?: emptyList()

    suspend fun lastReadAtMsFlow(groupId: GroupId): StateFlow<Long> {
        return mutex.withLock {
            // One shared flow per group. The stored value is read only when the flow is first
            // created.
            lastReadFlows.getOrPut(groupId) {
                MutableStateFlow(loadLastReadAtMs(groupId))
            }
        }
    }

    suspend fun lastReadAtMs(groupId: GroupId): Long {
        return mutex.withLock {
            loadLastReadAtMs(groupId)
        }
    }

    // Only moves the last-read timestamp forward; older values are ignored.
    suspend fun updateLastReadAtMs(groupId: GroupId, atMs: Long) = mutex.withLock {
        // Both steps run under the mutex, so concurrent calls cannot interleave check and save.
        val current = loadLastReadAtMs(groupId)
        if (atMs > current) {
            save(lastReadAtKey(groupId), Long.serializer(), atMs)
            // Updates only a flow already created for this group.
            lastReadFlows[groupId]?.value = atMs
        }
    }

    private suspend fun loadLastReadAtMs(groupId: GroupId): Long {
        // A never-read group loads as 0, so any positive timestamp is saved the first time.
        return load(lastReadAtKey(groupId), Long.serializer()) ?: 0L
    }

    // Pending group sync management
    suspend fun getPendingGroupSyncs(): List<GroupId> {
        // A missing key reads as an empty list.
        return load(PENDING_SYNC_KEY, ListSerializer(GroupId.serializer())) ?: emptyList()
    }

    suspend fun clearPendingSync(groupId: GroupId) = mutex.withLock {
        val current = getPendingGroupSyncs().toMutableList()
        // Saves only if something was removed; clearing a non-pending group writes nothing.
        if (current.remove(groupId)) {
            save(PENDING_SYNC_KEY, ListSerializer(GroupId.serializer()), current)
        }
    }

    // The caller must already hold [mutex].
    private suspend fun markPendingSyncUnlocked(groupId: GroupId) {
        val current = getPendingGroupSyncs().toMutableList()
        // Keeps each group at most once in the list.
        if (!current.contains(groupId)) {
            current.add(groupId)
            save(PENDING_SYNC_KEY, ListSerializer(GroupId.serializer()), current)
        }
    }

    suspend fun close() {
        scope.cancel()
        raw.close()
    }

    /** Save a serializable value by key. */
    private suspend fun <T> save(key: String, serializer: KSerializer<T>, value: T) {
        // Runs outside the try, so a schema-check failure reaches the caller, while encode and put
        // failures are only logged.
        ensureSchemaVersion()
        try {
            yield()
            val data = BipackEncoder.encode(serializer, value)
            yield()
            raw.put(key, data)
            yield()
        }
        catch (e: CancellationException) {
            // A cancelled caller is not a failed save: it stops there.
            throw e
        }
        catch (e: Throwable) {
            // Only the first 500 characters of the stack trace are logged.
            ZetrTrace.log("local-store", "save-failed key=$key error=${e.message} trace=${e.stackTraceToString().take(500)}")
        }
    }

    /** Load a serializable value by key. Returns null if not found or on failure. */
    private suspend fun <T> load(key: String, serializer: KSerializer<T>): T? = try {
        ensureSchemaVersion()
        yield()
        // A missing key and a failed decode both end in null, so callers cannot tell them apart.
        val data = raw.get(key) ?: return null
        yield()
        BipackDecoder.decode(serializer, data)
    } catch (e: CancellationException) {
        // A cancelled caller doesn't read "nothing stored", which it could write back.
        throw e
    } catch(e: Throwable) {
        ZetrTrace.log("local-store", "load-failed key=$key error=${e.message}")
        null
    }

    // Clears every stored key when the stored schema version is not 1, then records version 1.
    private suspend fun ensureSchemaVersion() {
        if (schemaReady) return
        schemaMutex.withLock {
            // Rechecked under the lock so callers that waited do not repeat the reset.
            if (schemaReady) return
            try {
                // A read or decode failure counts as no version and triggers the wipe.
                val currentVersion = runCatching {
                    yield()
                    raw.get(SCHEMA_VERSION_KEY)?.let { BipackDecoder.decode(Int.serializer(), it) }
                }.getOrNull()
                if (currentVersion != LOCAL_STORAGE_SCHEMA_VERSION) {
                    val clearedKeys = runCatching { raw.listKeys("") }.getOrDefault(emptyList())
                    for (key in clearedKeys) {
                        yield()
                        // A failed delete is ignored and that key survives.
                        runCatching { raw.delete(key) }
                    }
                    yield()
                    raw.put(SCHEMA_VERSION_KEY, BipackEncoder.encode(Int.serializer(), LOCAL_STORAGE_SCHEMA_VERSION))
                    ZetrTrace.log(
                        "local-store",
                        "schema-reset principal=${principalId.toHex().take(8)} from=${currentVersion ?: "missing"} to=1 cleared=${clearedKeys.size}"
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the catch-all below cannot swallow it and mark the
                // schema ready.
                throw error
            } catch (error: Throwable) {
                ZetrTrace.log("local-store", "schema-check-failed error=${error.message}")
            }
            // Set even after a failed check or reset, so a completed attempt is never retried by
            // this instance.
            schemaReady = true
        }
    }
}
