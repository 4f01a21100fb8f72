/*
 * Holds one group's list-row data: title, avatar label, latest message preview and time, unread
 * count and delivery status.
 */
package net.sylerio.zetr.zetr

import kotlin.time.Instant

import selnero.GroupId

data class GroupSummary(
    val id: GroupId,
    val title: String,
    val avatarLabel: String,
    val lastMessage: String,
    val lastActivityAt: Instant,
    val unreadCount: Int = 0,
    val isLastMessageMine: Boolean,
    val deliveryStatus: GroupDeliveryStatus? = null,
)
