package net.sylerio.zetr.rpc

import selnero.GroupMessage

/**
 * Per-group message state:
 *
 * - [lastMessage] — most recent message in the group, if any;
 * - [unreadCount] — number of unread messages; `0` for fully-read groups.
 */
data class GroupMessageState(
    val lastMessage: GroupMessage? = null,
    val unreadCount: Int = 0,
)
