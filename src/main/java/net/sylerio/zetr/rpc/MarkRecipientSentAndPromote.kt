package net.sylerio.zetr.rpc

import kotlin.jvm.internal.Ref
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage
import selnero.GroupMessageStatus

/**
 * Records one recipient as sent. Whether it is the last one comes from the caller; nothing here
 * checks the other recipients.
 */
private suspend fun markRecipientSentAndPromote(
    tx: PersonalSelfStore.Transaction,
    outbox: GroupOutboxRepository,
    message: GroupMessage,
    recipient: PrincipalId,
    isLastRecipient: Boolean,
    service: MessengerSyncService,
    repo: MessagesRepository,
    entryRef: Ref.ObjectRef<QueuedGroupMessage>,
) {
    // Runs for every recipient, the last included, before any status promotion.
    outbox.markRecipientSent(tx, message.messageId, recipient)
    // the message as a whole counts as sent only once its last recipient is done
    if (isLastRecipient) {
        service.promoteOutgoingMessageStatus(
            tx,
            repo,
            message.groupId,
            message.messageId,
            GroupMessageStatus.SENT,
            entryRef.element.messagePageIndex,
        )
    }
}
