package net.sylerio.zetr.rpc

import kotlin.jvm.internal.Ref
import selnero.GroupMessage
import selnero.GroupMessageStatus

/**
 * Marks the whole message sent in the outbox and promotes its stored status, both inside the
 * caller's transaction.
 */
private suspend fun markOutgoingSentAndPromote(
    tx: PersonalSelfStore.Transaction,
    outbox: GroupOutboxRepository,
    message: GroupMessage,
    service: MessengerSyncService,
    repo: MessagesRepository,
    entryRef: Ref.ObjectRef<QueuedGroupMessage>,
) = run {
    outbox.markSent(tx, message.messageId)
    service.promoteOutgoingMessageStatus(
        tx,
        repo,
        message.groupId,
        message.messageId,
        GroupMessageStatus.SENT,
        entryRef.element.messagePageIndex,
    )
}
