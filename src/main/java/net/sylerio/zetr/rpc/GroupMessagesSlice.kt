package net.sylerio.zetr.rpc

import selnero.GroupMessage

/**
 * totalCount is total number of messages for the group; messages is the requested slice.
 */
data class GroupMessagesSlice(
    val totalCount: Int,
    val messages: List<GroupMessage>
)
