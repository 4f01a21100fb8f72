/*
 * Sends a text message and reconciles its placeholder in the optimistic list with the outcome. A
 * returned message replaces the placeholder, and a null result or a thrown error marks it failed
 * with a reason. A group sync is started afterwards in every case.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import selnero.Attachment
import selnero.GroupId
import selnero.MessageId
import selnero.PullBlockMeta

internal suspend fun sendOptimisticMessage(
    onAppendMessage: suspend (GroupId, String, Attachment?, PullBlockMeta?) -> RoomMessageSummary?,
    group: GroupSummary,
    text: String,
    optimisticMessages: SnapshotStateList<PendingRoomMessage>,
    optimisticId: MessageId,
    useIndependentOptimisticMessages: Boolean,
    sendScope: CoroutineScope,
    session: AuthenticatedSession
) {
    try {
        val message = onAppendMessage(group.id, text, null, null)
        // The index is looked up after the send returns, because the list may change while the
        // send suspends. It is -1 when the entry was removed in the meantime.
        val optimisticIndex = optimisticMessages.indexOfFirst { it.localId == optimisticId }
        if (message != null) {
            when {
                optimisticIndex >= 0 -> optimisticMessages[optimisticIndex] = PendingRoomMessage(optimisticId, message)
                // With no entry left and the flag off, the sent message is not added.
                useIndependentOptimisticMessages -> optimisticMessages.add(PendingRoomMessage(optimisticId, message))
            }
        } else if (optimisticIndex >= 0) {
            optimisticMessages[optimisticIndex] = optimisticMessages[optimisticIndex].let { pending ->
                pending.copy(summary = pending.summary.copy(deliveryStatus = GroupDeliveryStatus.FAILED, failureReason = "Message could not be sent."))
            }
        }
    } catch (error: Throwable) {
        // A cancellation of this coroutine is rethrown; a timeout from the send is a failure.
        currentCoroutineContext().ensureActive()
        val optimisticIndex = optimisticMessages.indexOfFirst { it.localId == optimisticId }
        if (optimisticIndex >= 0) {
            // An exception whose message is null falls back to the same default reason as a null
            // result.
            optimisticMessages[optimisticIndex] = optimisticMessages[optimisticIndex].let { pending ->
                pending.copy(summary = pending.summary.copy(deliveryStatus = GroupDeliveryStatus.FAILED, failureReason = error.message ?: "Message could not be sent."))
            }
        }
    } finally {
        // The sync is launched in sendScope, not awaited, and it is started on success, on failure
        // and on a rethrown cancellation alike.
        sendScope.launch { syncGroup(session, group) }
    }
}
