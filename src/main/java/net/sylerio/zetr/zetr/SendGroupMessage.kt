package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import selnero.Attachment
import selnero.GroupId
import selnero.MessageId
import selnero.PullBlockMeta

/**
 * Resolves the optimistic entry keyed by optimisticId. It is replaced by the server summary on
 * success, or marked FAILED, its text kept, on a null result or an exception.
 */
internal suspend fun sendGroupMessage(
    onAppendMessage: suspend (GroupId, String, Attachment?, PullBlockMeta?) -> RoomMessageSummary?,
    group: GroupSummary,
    text: String,
    optimisticMessages: SnapshotStateList<PendingRoomMessage>,
    optimisticId: MessageId,
    useIndependentOptimisticMessages: Boolean,
    scope: CoroutineScope,
    lastPersistedDraft: MutableState<String>,
    deferEmptyDraftPersist: MutableState<Boolean>,
    session: AuthenticatedSession
) {
    try {
        val summary = onAppendMessage(group.id, text, null, null)
        // A null summary means the message was not appended. The entry stays in the list, marked
        // failed with a fixed reason.
        if (summary == null) {
            val index = optimisticMessages.indexOfFirst { it.localId == optimisticId }
            if (index >= 0) {
                optimisticMessages[index] = optimisticMessages[index].copy(
                    summary = optimisticMessages[index].summary.copy(
                        deliveryStatus = GroupDeliveryStatus.FAILED,
                        failureReason = "Message could not be sent."
                    )
                )
            }
        } else {
            // The index is looked up after the suspending call, so changes to the list made
            // meanwhile are respected.
            val index = optimisticMessages.indexOfFirst { it.localId == optimisticId }
            if (index >= 0) {
                optimisticMessages[index] = PendingRoomMessage(localId = optimisticId, summary = summary)
            } else if (useIndependentOptimisticMessages) {
                optimisticMessages.add(PendingRoomMessage(localId = optimisticId, summary = summary))
            }
        }
    } catch (error: Throwable) {
        // A cancellation of this coroutine is rethrown; a timeout from the send is a failure.
        currentCoroutineContext().ensureActive()
        val index = optimisticMessages.indexOfFirst { it.localId == optimisticId }
        if (index >= 0) {
            // The exception's message becomes the failure reason, with the fixed text as the
            // fallback.
            optimisticMessages[index] = optimisticMessages[index].copy(
                summary = optimisticMessages[index].summary.copy(
                    deliveryStatus = GroupDeliveryStatus.FAILED,
                    failureReason = error.message ?: "Message could not be sent."
                )
            )
        }
    } finally {
        // The draft is cleared whether or not the message was delivered.
        lastPersistedDraft.value = ""
        deferEmptyDraftPersist.value = false
        // The save is launched rather than awaited, so this function returns without waiting for
        // it.
        scope.launch {
            saveEmptyDraftAfterSend(
                session = session,
                group = group
            )
        }
    }
}
