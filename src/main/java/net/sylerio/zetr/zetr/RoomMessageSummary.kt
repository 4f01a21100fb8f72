/*
 * Holds one room message for display: its content, timing, delivery outcome, and edit or deletion
 * flags.
 */
package net.sylerio.zetr.zetr

import kotlin.time.Instant
import selnero.Attachment
import selnero.MessageId
import selnero.PullBlockMeta

/**
 * timelineAt defaults to sentAt unless a separate timeline time is given; the unread, retry and
 * deleted flags default to false.
 */
data class RoomMessageSummary(
    val id: MessageId,
    val text: String,
    val sentAt: Instant,
    val isMine: Boolean,
    val timelineAt: Instant = sentAt,
    val isUnread: Boolean = false,
    val deliveryStatus: GroupDeliveryStatus? = null,
    val failureReason: String? = null,
    val canRetry: Boolean = false,
    val attachments: List<Attachment> = emptyList(),
    val pullBlockMeta: PullBlockMeta? = null,
    val editedAt: Instant? = null,
    val isDeleted: Boolean = false,
)
