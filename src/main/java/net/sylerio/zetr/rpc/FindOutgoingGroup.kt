/*
 * Wraps the raw id as a GroupId and asks GroupsRepository for the matching group, which may be
 * null.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

import selnero.Group
import selnero.GroupId

internal suspend fun PersonalSelfStore.findOutgoingGroup(groupId: BinaryData): Group? =
    GroupsRepository(this).findGroup(GroupId(groupId))
