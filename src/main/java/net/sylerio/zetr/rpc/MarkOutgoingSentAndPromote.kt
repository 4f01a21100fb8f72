/*
 * Marks a queued group message as sent in the outbox and promotes its status to SENT at the
 * entry's page index, both through the caller's transaction.
 */
package net.sylerio.zetr.rpc

import selnero.GroupMessage
import selnero.GroupMessageStatus

internal suspend fun markOutgoingSentAndPromote(
    tx: PersonalSelfStore.Transaction,
    outbox: GroupOutboxRepository,
    message: GroupMessage,
    service: MessengerSyncService,
    repo: MessagesRepository,
    entry: QueuedGroupMessage,
) = run {
    outbox.markSent(tx, message.messageId)
    service.promoteOutgoingMessageStatus(
        tx,
        repo,
        message.groupId,
        message.messageId,
        GroupMessageStatus.SENT,
        entry.messagePageIndex,
    )
}
