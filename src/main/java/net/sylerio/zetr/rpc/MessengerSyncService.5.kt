package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessageStatus

class MessengerSyncService(
    private val context: MessengerSyncContext,
) {
    companion object

    suspend fun persistDraft(
        draft: OutgoingMessageDraft,
        failedRecipients: List<PrincipalId>,
    ) {
        // A draft with no recipients is not counted as sent; with no failures either, its status
        // stays unchanged.
        val allSent = failedRecipients.isEmpty() && draft.recipients.isNotEmpty()
        // The status is only rewritten when the delivery outcome is known.
        val updatedMessage = when {
            allSent -> draft.message.copy(status = GroupMessageStatus.SENT)
            failedRecipients.isNotEmpty() -> draft.message.copy(status = GroupMessageStatus.FAILED)
            else -> draft.message
        }
        runCatching {
            withStore { it.upsertMessage(updatedMessage, failedRecipients) }
            // The local cache is merged only when present.
            context.localDataStore?.mergeMessages(updatedMessage.groupId, listOf(updatedMessage))
            trace(
                "persist-draft ok message=${draft.message.messageId.toHex().take(8)} " +
                    "allSent=${failedRecipients.isEmpty() && draft.recipients.isNotEmpty()} " +
                    "failed=${failedRecipients.size}"
            )
        }.onFailure { error ->
            trace(
                "persist-draft failed message=${draft.message.messageId.toHex().take(8)} " +
                    "error=${error.message}"
            )
            // A failed write falls back to reconciliation, against all draft recipients when none
            // failed; its own errors are dropped, so persistDraft never throws.
            runCatching {
                reconcileOutgoingMessage(
                    groupId = draft.message.groupId,
                    message = updatedMessage,
                    recipients = if (failedRecipients.isEmpty()) draft.recipients else failedRecipients,
                )
            }
        }
    }

}
