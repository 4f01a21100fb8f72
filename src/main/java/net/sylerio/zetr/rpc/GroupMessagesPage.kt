package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import selnero.GroupId
import selnero.GroupMessage

// A page of group-specific messages
@Serializable
internal data class GroupMessagesPage(
    val groupId: GroupId,
    val pageIndex: Long,
    val messages: List<GroupMessage> = emptyList()
)
