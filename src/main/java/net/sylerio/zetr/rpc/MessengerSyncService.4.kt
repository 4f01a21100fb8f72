package net.sylerio.zetr.rpc

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.P2PMessage
import selnero.messengerSenderDisplayNameMetadata
import selnero.messengerWireMetadata
import selnero.pack

class MessengerSyncService(
    private val context: MessengerSyncContext,
) {

    companion object {
        @Deprecated(
            "Use MessagesRepository.READ_MARKS_NAMESPACE",
            ReplaceWith("MessagesRepository.READ_MARKS_NAMESPACE"),
        )
        const val READ_MARKS_NAMESPACE = MessagesRepository.READ_MARKS_NAMESPACE
    }

    /**
     * Publish the draft to each recipient in its own block, then publish the sender's own copy.
     * Returns recipients whose publish failed.
     */
    suspend fun publishDraft(draft: OutgoingMessageDraft): List<PrincipalId> {
        val failedRecipients = mutableListOf<PrincipalId>()
        // Each recipient gets a separate block with its own member snapshot, so one failed publish
        // does not stop the others.
        draft.recipients.forEach { recipient ->
            yield()
            // The sender's display name is attached only to p2p drafts, and p2p groups send no
            // group id to recipients.
            val isP2pDraft = draft.group?.let { isP2pGroup(it) } == true
            val recipientDraft = draft.message.body.copy(
                metadata = draft.message.body.metadata + messengerWireMetadata(
                    groupId = draft.group?.takeUnless(::isP2pGroup)?.groupId,
                    groupName = draft.group?.name?.trim()?.takeIf { it.isNotEmpty() },
                    groupParticipantPrincipalIds = buildRecipientMemberSnapshot(draft.group, recipient),
                )
                    + messengerSenderDisplayNameMetadata(context.ownerDisplayName.takeIf { isP2pDraft }),
            )
            // A timeout from withTimeout is caught here too, so a slow recipient is recorded as
            // failed and the loop moves on.
            val result = runCatching {
                // Logs show only the first 8 hex characters of each id.
                trace("publish-draft start message=${draft.message.messageId.toHex().take(8)} recipient=${recipient.toHex().take(8)}")
                withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                    context.clientSession.publish(
                        ClientBlock(
                            type = 410,
                            replyType = 411,
                            to = listOf(recipient),
                            content = P2PMessage(recipientDraft).pack(),
                        )
                    )
                }
            }
            if (result.isSuccess) {
                trace("publish-draft ok message=${draft.message.messageId.toHex().take(8)} recipient=${recipient.toHex().take(8)}")
            } else {
                trace("publish-draft failed message=${draft.message.messageId.toHex().take(8)} recipient=${recipient.toHex().take(8)} error=${result.exceptionOrNull()?.message}")
                failedRecipients += recipient
            }
        }
        // The sender's own copy goes out after all recipients. Its failure is only traced and
        // never appears in the returned list.
        runCatching {
            val isP2pDraft = draft.group?.let { isP2pGroup(it) } == true
            trace("publish-draft self-start message=${draft.message.messageId.toHex().take(8)}")
            withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                // the own copy keeps the group id even for p2p groups
                val selfDraft = draft.message.body.copy(
                    metadata = draft.message.body.metadata + messengerWireMetadata(
                        groupId = draft.group?.groupId,
                        groupName = draft.group?.name?.trim()?.takeIf { it.isNotEmpty() },
                        groupParticipantPrincipalIds = buildRecipientMemberSnapshot(draft.group, context.ownerPrincipalId),
                    )
                        + messengerSenderDisplayNameMetadata(context.ownerDisplayName.takeIf { isP2pDraft }),
                )
                context.clientSession.publish(
                    ClientBlock(
                        type = 410,
                        replyType = 411,
                        to = listOf(context.ownerPrincipalId),
                        content = P2PMessage(selfDraft).pack(),
                    )
                )
            }
            trace("publish-draft self-ok message=${draft.message.messageId.toHex().take(8)}")
        }.exceptionOrNull()?.let { t ->
            trace("publish-draft self-failed message=${draft.message.messageId.toHex().take(8)} error=${t.message}")
        }
        // Empty when every recipient succeeded or there were no recipients.
        return failedRecipients
    }

}
