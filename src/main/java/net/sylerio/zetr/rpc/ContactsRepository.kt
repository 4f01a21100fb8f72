/*
 * Keeps contacts and pending invites as two serialized lists in separate slots of one store
 * namespace. Loads map an absent slot to an empty list, and saves replace a whole list. Each add
 * or removal is a store.update block that maps the current list, which may be null, to the new
 * one.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Contact
import selnero.PendingInvite

internal const val SLOT_CONTACTS = "contacts"
internal const val SLOT_PENDING_INVITES = "pending_invites"
internal val CONTACTS_SERIALIZER: KSerializer<List<Contact>> = ListSerializer(Contact.serializer())
internal val PENDING_INVITES_SERIALIZER: KSerializer<List<PendingInvite>> = ListSerializer(PendingInvite.serializer())

class ContactsRepository(private val store: PersonalSelfStore) {
    suspend fun loadContacts(): List<Contact> =
        store.load(NAMESPACE, SLOT_CONTACTS, CONTACTS_SERIALIZER) ?: emptyList()

    suspend fun saveContacts(contacts: List<Contact>) {
        store.save(NAMESPACE, SLOT_CONTACTS, contacts, CONTACTS_SERIALIZER)
    }

    suspend fun addContacts(incoming: List<Contact>) {
        // Empty input returns before the store is touched.
        if (incoming.isEmpty()) return
        store.update(NAMESPACE, SLOT_CONTACTS, CONTACTS_SERIALIZER) { contacts ->
            val map = LinkedHashMap<PrincipalId, Contact>()
            for (contact in contacts ?: emptyList()) map[contact.principalId] = contact
            var added = false
            for (contact in incoming) {
                if (!map.containsKey(contact.principalId)) {
                    map[contact.principalId] = contact
                    added = true
                }
            }
            // With nothing new, the original value, even null, goes back unchanged.
            if (added) map.values.toList() else contacts
        }
    }

    suspend fun loadPendingInvites(): List<PendingInvite> =
        store.load(NAMESPACE, SLOT_PENDING_INVITES, PENDING_INVITES_SERIALIZER) ?: emptyList()

    suspend fun savePendingInvites(invites: List<PendingInvite>) {
        store.save(NAMESPACE, SLOT_PENDING_INVITES, invites, PENDING_INVITES_SERIALIZER)
    }

    suspend fun addPendingInvite(invite: PendingInvite) {
        // The invite is appended without checking for one with the same serverCode.
        store.update(NAMESPACE, SLOT_PENDING_INVITES, PENDING_INVITES_SERIALIZER) { invites ->
            (invites ?: emptyList()) + invite
        }
    }

    suspend fun resolveOrRemovePendingInvite(serverCode: String): PendingInvite? {
        var matched: PendingInvite? = null
        store.update(NAMESPACE, SLOT_PENDING_INVITES, PENDING_INVITES_SERIALIZER) { invites ->
            val list = invites ?: emptyList()
            matched = list.firstOrNull { it.serverCode == serverCode }
            // Drops every invite that shares the match's serverCode; with no match, the original
            // value goes back and the method returns null.
            matched?.let { invite -> list.filter { it.serverCode != invite.serverCode } } ?: invites
        }
        return matched
    }
}
