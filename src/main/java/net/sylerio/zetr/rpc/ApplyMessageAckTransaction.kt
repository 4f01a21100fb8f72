/*
 * Applies a delivery ack to an outgoing message. It looks the message up inside the given
 * transaction and, if it is found, promotes its status to DELIVERED both through the sync service
 * and in the optional local data store.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

import selnero.GroupId
import selnero.GroupMessageStatus
import selnero.MessageAck

internal suspend fun applyMessageAckTransaction(
    transaction: PersonalSelfStore.Transaction,
    messages: MessagesRepository,
    resolvedGroupId: BinaryData,
    ack: MessageAck,
    service: MessengerSyncService,
): Boolean {
    val message = messages.findMessage(transaction, GroupId(resolvedGroupId), ack.messageId)
    if (message == null) {
        service.trace(
            "ack defer message=${ack.messageId.toHex().take(8)} " +
                "group=${resolvedGroupId.toHex().take(8)} not-yet-persisted",
        )
        // A false result tells the caller that the ack was deferred because the message is not yet
        // persisted, and no status was changed.
        return false
    }
    service.promoteOutgoingMessageStatus(
        tx = transaction,
        messages = messages,
        groupId = GroupId(resolvedGroupId),
        messageId = ack.messageId,
        newStatus = GroupMessageStatus.DELIVERED,
    )
    // This step is skipped when the context has no local data store.
    service.context.localDataStore?.promoteMessageStatus(
        groupId = GroupId(resolvedGroupId),
        messageId = ack.messageId,
        newStatus = GroupMessageStatus.DELIVERED,
    )
    return true
}
