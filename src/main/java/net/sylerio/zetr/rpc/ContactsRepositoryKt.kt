@file:JvmName("ContactsRepositoryKt")

package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import selnero.Contact
import selnero.PendingInvite

/**
 * Loads and saves find data by these keys, so renaming them leaves earlier saved data unread.
 */
internal const val SLOT_CONTACTS = "contacts"
internal const val SLOT_PENDING_INVITES = "pending_invites"
internal val CONTACTS_SERIALIZER: KSerializer<List<Contact>> = ListSerializer(Contact.serializer())
internal val PENDING_INVITES_SERIALIZER: KSerializer<List<PendingInvite>> = ListSerializer(PendingInvite.serializer())
