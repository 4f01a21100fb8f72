package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import selnero.Contact
import selnero.GroupId
import selnero.GroupMessage

// Local storage of messages and contacts, and the per-group last-read timestamp flows.
class ClientLocalDataStore(
    private val store: KeyValueStore,
    private val identity: RxMyIdentity,

    ) {
    /**
     * Guards the contacts read-merge-write and lastReadFlows. Kotlin's Mutex is not reentrant, so
     * code holding it must not call the locking methods here.
     */
    private val mutex = Mutex()

    companion object {
        private fun messagesKey(groupId: GroupId) = "msg/${groupId.id.toHex()}"

        private fun lastReadAtKey(groupId: GroupId) = "last_read/${groupId.id.toHex()}"
    }

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    public val contacts: StateFlow<List<Contact>> = _contacts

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
                    "contacts",
                    ListSerializer(Contact.serializer()),
                    merged
                )
                // Published only after save, inside the lock, so collectors see what was written.
                _contacts.value = merged
            }
        }
    }

    suspend fun loadContacts(): List<Contact> =
        load("contacts", ListSerializer(Contact.serializer())) ?: emptyList()

    suspend fun lastReadAtMsFlow(groupId: GroupId): StateFlow<Long> {
        return mutex.withLock {
            // One shared flow per group. The stored value is read only when the flow is first
            // created.
            lastReadFlows.getOrPut(groupId) {
                MutableStateFlow(loadLastReadAtMs(groupId))
            }
        }
    }
    private val lastReadFlows = hashMapOf<GroupId, MutableStateFlow<Long>>()

    suspend fun lastReadAtMs(groupId: GroupId): Long {
        return mutex.withLock {
            loadLastReadAtMs(groupId)
        }
    }
}
