/*
 * Writes a group through a fresh GroupsRepository on this personal store.
 */
package net.sylerio.zetr.rpc

import selnero.Group

internal suspend fun PersonalSelfStore.upsertGroupToServer(group: Group) {
    val repository = GroupsRepository(this)
    repository.upsertGroup(group)
}
