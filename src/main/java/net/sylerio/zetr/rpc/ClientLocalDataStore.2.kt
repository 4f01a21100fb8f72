package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage

/**
 * Client-side local data store.
 *
 * Holds in-memory state observable via [contacts] and [groups], persisted through
 * [LocalStore]. A single [mutex] prevents concurrent read-modify-write
 * races on [_contacts] / [_groups].
 */
class ClientLocalDataStore(
    private val raw: LocalStore,
    /** Principal's public ID. */
    val principalId: BinaryData,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    private val mutex = Mutex()

    private var schemaReady = false
    private val schemaMutex = Mutex()

    // ── StateFlows ────────────────────────────────────────────────────────────

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    private val messageFlows = HashMap<GroupId, MutableStateFlow<List<GroupMessage>>>()
    private val lastReadFlows = HashMap<GroupId, MutableStateFlow<Long>>()

    companion object {
        private const val CONTACTS_KEY = "contacts"
        private const val GROUPS_KEY = "groups"

        private const val LOCAL_STORAGE_SCHEMA_VERSION = 1
        private const val SCHEMA_VERSION_KEY = "schema_version"
        private const val PENDING_SYNC_KEY = "pending_sync"

        private fun messagesKey(groupId: BinaryData) = "msg/${groupId.toHex()}"
        private fun lastReadAtKey(groupId: BinaryData) = "last_read/${groupId.toHex()}"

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
}
