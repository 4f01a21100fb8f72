package net.sylerio.zetr.rpc

import kotlin.jvm.internal.Ref
import selnero.GroupMessage
import selnero.GroupMessageStatus

private suspend fun markOutgoingFailedAndPromote(
    tx: PersonalSelfStore.Transaction,
    outbox: GroupOutboxRepository,
    message: GroupMessage,
    result: Result<*>,
    service: MessengerSyncService,
    repo: MessagesRepository,
    entryRef: Ref.ObjectRef<QueuedGroupMessage>,
) = run {
    // Stores the exception's message as the failure reason; a successful result or an exception
    // without a message stores null.
    outbox.updateFailure(tx, message.messageId, result.exceptionOrNull()?.message)
    service.promoteOutgoingMessageStatus(
        tx,
        repo,
        message.groupId,
        message.messageId,
        GroupMessageStatus.FAILED,
        entryRef.element.messagePageIndex,
    )
}
