package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import selnero.Group
import selnero.GroupId

/**
 * Changing either key leaves previously saved groups unreachable under the new names.
 */
internal const val NAMESPACE = "selnero"
internal const val SLOT_GROUPS = "groups"
internal val GROUPS_SERIALIZER: KSerializer<List<Group>> = ListSerializer(Group.serializer())

class GroupsRepository(private val store: PersonalSelfStore) {

    /**
     * Load all groups or empty list if none.
     */
    suspend fun loadGroups(): List<Group> =
        store.load(NAMESPACE, SLOT_GROUPS, GROUPS_SERIALIZER) ?: emptyList()

    /**
     * Load all groups within an existing [Transaction] or empty list if none.
     */
    suspend fun loadGroups(transaction: PersonalSelfStore.Transaction): List<Group> =
        transaction.load(NAMESPACE, SLOT_GROUPS, GROUPS_SERIALIZER) ?: emptyList()

    /**
     * Save or replace full list of groups.
     */
    suspend fun saveGroups(groups: List<Group>) {
        store.save(NAMESPACE, SLOT_GROUPS, groups, GROUPS_SERIALIZER)
    }

    /** Save the whole list within an existing [Transaction]. */
    suspend fun saveGroups(transaction: PersonalSelfStore.Transaction,groups: List<Group>) {
        transaction.save(NAMESPACE, SLOT_GROUPS, groups, GROUPS_SERIALIZER)
    }

    /**
     * Upsert a single group by [Group.groupId].
     */
    suspend fun upsertGroup(group: Group) {
        store.update(NAMESPACE, SLOT_GROUPS, GROUPS_SERIALIZER) { current ->
            val list = current ?: emptyList()
            // Stored entries sharing a groupId collapse to the last one, so an upsert also drops
            // duplicates. Insertion order is kept: a replaced group stays in place, and a new one
            // is appended.
            val map = list.associateBy { it.groupId }.toMutableMap()
            map[group.groupId] = group
            map.values.toList()
        }
    }

    /** Upsert a single group within an existing [Transaction]. */
    suspend fun upsertGroup(transaction: PersonalSelfStore.Transaction,group: Group) {
        // Same read-modify-write as the non-transactional upsert, but the load and save both go
        // through this transaction.
        val current = loadGroups(transaction)
        val map = current.associateBy { it.groupId }.toMutableMap()
        map[group.groupId] = group
        saveGroups(transaction,map.values.toList())
    }

    /**
     * Remove all groups from storage.
     */
    suspend fun clearGroups() {
        // All groups live in one slot, so this removes every group at once.
        store.delete(NAMESPACE, SLOT_GROUPS)
    }

    /**
     * Return a group by its [groupId] or `null` if absent.
     */
    suspend fun findGroup(groupId: GroupId): Group? =
        loadGroups().firstOrNull { it.groupId == groupId }

    /** Find a group with TX awareness. */
    suspend fun findGroup(transaction: PersonalSelfStore.Transaction, groupId: GroupId): Group? =
        loadGroups(transaction).firstOrNull { it.groupId == groupId }
}
