/*
 * Sends a captioned attachment to a group with no upload metadata, then folds the result into the
 * optimistic list. A delivered summary replaces the entry with the matching local id, or is
 * appended when independent optimistic messages are on. A null result marks the existing entry
 * FAILED with a fixed reason.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.snapshots.SnapshotStateList

import selnero.Attachment
import selnero.GroupId
import selnero.MessageId
import selnero.PullBlockMeta

internal suspend fun reconcileOptimisticAttachment(
    onAppendMessage: suspend (GroupId, String, Attachment, PullBlockMeta?) -> RoomMessageSummary?,
    group: GroupSummary,
    caption: String,
    attachment: Attachment,
    optimisticMessages: SnapshotStateList<PendingRoomMessage>,
    optimisticId: MessageId,
    useIndependentOptimisticMessages: Boolean,
) {
    val delivered = onAppendMessage(group.id, caption, attachment, null)
    val index = optimisticMessages.indexOfFirst { it.localId == optimisticId }
    if (delivered != null) {
        if (index >= 0) {
            optimisticMessages[index] = PendingRoomMessage(optimisticId, delivered)
        } else if (useIndependentOptimisticMessages) {
            optimisticMessages.add(PendingRoomMessage(optimisticId, delivered))
        }
    } else if (index >= 0) {
        val msg = optimisticMessages[index]
        optimisticMessages[index] = msg.copy(
            summary = msg.summary.copy(
                deliveryStatus = GroupDeliveryStatus.FAILED,
                failureReason = "Attachment could not be sent."
            )
        )
    }
}
