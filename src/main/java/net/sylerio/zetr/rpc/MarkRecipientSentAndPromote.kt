/*
 * Records delivery of a group message to one recipient in the outbox. When the caller flags that
 * recipient as the last one, it also promotes the whole message to SENT at the entry's page index,
 * in the same transaction.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage
import selnero.GroupMessageStatus

internal suspend fun markRecipientSentAndPromote(
    tx: PersonalSelfStore.Transaction,
    outbox: GroupOutboxRepository,
    message: GroupMessage,
    recipient: PrincipalId,
    isLastRecipient: Boolean,
    service: MessengerSyncService,
    repo: MessagesRepository,
    entry: QueuedGroupMessage,
) {
    outbox.markRecipientSent(tx, message.messageId, recipient)
    // the message as a whole counts as sent only once its last recipient is done
    if (isLastRecipient) {
        service.promoteOutgoingMessageStatus(
            tx,
            repo,
            message.groupId,
            message.messageId,
            GroupMessageStatus.SENT,
            entry.messagePageIndex,
        )
    }
}
