/*
 * Uploads a picked file as pull blocks addressed to the group's members, then appends a message
 * that carries the upload metadata and reconciles the optimistic list with the result. The
 * uploading flag and progress are shared MutableState toggled around the upload. The pending
 * attachment and shared file are cleared only after a successful upload.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.time.Clock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.PullBlockClient

import selnero.Attachment
import selnero.GroupId
import selnero.MessageId
import selnero.PullBlockMeta

internal suspend fun sendAttachment(
    file: PickedFile,
    caption: String,
    useIndependentOptimisticMessages: Boolean,
    optimisticMessages: SnapshotStateList<PendingRoomMessage>,
    onAppendMessage: suspend (GroupId, String, Attachment, PullBlockMeta?) -> RoomMessageSummary?,
    groupSummary: GroupSummary,
    attachmentUploading: MutableState<Boolean>,
    attachmentUploadProgress: MutableState<Float>,
    session: AuthenticatedSession,
    client: PullBlockClient,
    pendingAttachment: MutableState<PickedFile?>,
) {
    // Progress runs from 0f to whatever the upload reports. Any upload exception but a cancellation
    // of this coroutine becomes null.
    attachmentUploading.value = true
    attachmentUploadProgress.value = 0f
    val uploaded = runCatching {
        // With no local data store or no matching group, the member list is empty and the upload
        // gets no recipients.
        val currentGroup = session.localDataStore?.findGroup(groupSummary.id)
        val memberRefs: List<BinaryData> = currentGroup?.memberPrincipalIds
            ?.map { it.value }
            .orEmpty()
        // The TTL is 30 days: 30 × 24 × 60 × 60,000 ms = 2,592,000,000 ms.
        client.uploadFileAsPullBlocks(
            plainData = file.data,
            recipientIds = memberRefs,
            ttlMs = 30 * 24 * 60 * 60_000L,
            onProgress = { progress ->
                attachmentUploadProgress.value = progress
            }
        )
    }.onFailure { currentCoroutineContext().ensureActive() }.getOrNull()
    // A failed upload leaves the picked or shared file pending, so it shows and can be sent again.
    attachmentUploading.value = false
    if (uploaded == null) return
    // From here on the file is no longer pending even if delivery fails, and such a failure shows
    // only on the optimistic entry.
    pendingAttachment.value = null
    clearPendingSharedFile()
    val attachment = Attachment(
        mimeType = file.mimeType,
        caption = caption.ifBlank { null },
    )
    // This random local id is the key used below to find and replace the optimistic entry after
    // delivery.
    val optimisticId = MessageId.random()
    if (useIndependentOptimisticMessages) {
        // Show the attachment right away while it is being delivered.
        optimisticMessages.add(
            PendingRoomMessage(
                localId = optimisticId,
                summary = RoomMessageSummary(
                    id = optimisticId,
                    text = caption.ifBlank { file.name },
                    sentAt = Clock.System.now(),
                    isMine = true,
                    deliveryStatus = GroupDeliveryStatus.SENDING,
                    attachments = listOf(attachment),
                    pullBlockMeta = uploaded,
                ),
            )
        )
    }
    val delivered = onAppendMessage(groupSummary.id, caption, attachment, uploaded)
    // Without independent optimistic messages nothing was added under this id, so the index is -1
    // unless another entry already uses it, and a null result then changes nothing.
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
