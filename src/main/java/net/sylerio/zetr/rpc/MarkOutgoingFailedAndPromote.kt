/*
 * Records a failed outbox send and promotes the group message to FAILED. Both steps go through the
 * caller's transaction.
 */
package net.sylerio.zetr.rpc

import selnero.GroupMessage
import selnero.GroupMessageStatus

internal suspend fun markOutgoingFailedAndPromote(
    tx: PersonalSelfStore.Transaction,
    outbox: GroupOutboxRepository,
    message: GroupMessage,
    result: Result<*>,
    service: MessengerSyncService,
    repo: MessagesRepository,
    entry: QueuedGroupMessage,
) = run {
    // The stored reason is null if result succeeded or its exception has no message.
    outbox.updateFailure(tx, message.messageId, result.exceptionOrNull()?.message)
    service.promoteOutgoingMessageStatus(
        tx,
        repo,
        message.groupId,
        message.messageId,
        GroupMessageStatus.FAILED,
        entry.messagePageIndex,
    )
}
