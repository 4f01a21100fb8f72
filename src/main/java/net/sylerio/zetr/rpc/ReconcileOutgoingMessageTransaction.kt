/*
 * Recovers an outgoing group message by calling repairGroup on its group and reloading the stored
 * copy by message id. If that copy is still QUEUED and has recipients, it is re-enqueued. The
 * stored copy, not the caller's value, is traced and returned.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus

internal suspend fun reconcileOutgoingMessageTransaction(
    transaction: PersonalSelfStore.Transaction,
    store: PersonalSelfStore,
    groupId: BinaryData,
    outgoing: GroupMessage,
    recipients: List<PrincipalId>,
    service: MessengerSyncService,
): GroupMessage? {
    val messagesRepository = MessagesRepository(store)
    messagesRepository.repairGroup(transaction, GroupId(groupId))
    val message = messagesRepository.findMessage(
        transaction = transaction,
        groupId = GroupId(groupId),
        messageId = outgoing.messageId,
    ) ?: return null
    // An empty recipient list or a non-QUEUED status skips the outbox entirely.
    if (message.status == GroupMessageStatus.QUEUED && recipients.isNotEmpty()) {
        val repository = GroupOutboxRepository(store)
        // Re-enqueue only when the outbox no longer holds this message
        if (repository.loadQueued(transaction).none { it.message.messageId == message.messageId }) {
            repository.enqueue(
                transaction = transaction,
                message = message,
                pendingRecipientIds = recipients,
            )
        }
    }
    // Both ids are cut to their first eight hex characters.
    service.trace(
        "append-outgoing recovered group=${groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} status=${message.status}",
    )
    return message
}
