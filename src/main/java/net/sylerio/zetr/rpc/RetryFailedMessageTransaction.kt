/*
 * Turns one of the owner's messages back to QUEUED for a retry. It locates the message's page,
 * loads the message, checks the sender and lets the outbox prepare the retry. It then writes the
 * QUEUED copy back to the same page.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId

internal suspend fun retryFailedMessageTransaction(
    transaction: PersonalSelfStore.Transaction,
    store: PersonalSelfStore,
    groupId: BinaryData,
    messageId: BinaryData,
    service: MessengerSyncService,
): GroupMessage? {
    val messagesRepository = MessagesRepository(store)
    val repository = GroupOutboxRepository(store)
    // Both the read and the later replace use this page index.
    val location = messagesRepository.findMessageLocation(transaction, GroupId(groupId), MessageId(messageId)) ?: return null
    val message = messagesRepository.findMessage(transaction, GroupId(groupId), MessageId(messageId), location.pageIndex)
        ?: return null
    // Only messages sent by the owner can be retried
    if (message.senderPrincipalId != service.context.ownerPrincipalId) return null
    // A false result stops before the stored status changes.
    if (!repository.prepareRetry(transaction, message)) return null
    val queuedMessage = message.copy(status = GroupMessageStatus.QUEUED)
    messagesRepository.replace(transaction, queuedMessage, location.pageIndex)
    return queuedMessage
}
