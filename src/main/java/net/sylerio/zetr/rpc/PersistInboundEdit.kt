package net.sylerio.zetr.rpc

import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Group
import selnero.MessageId
import selnero.P2PMessage

/**
 * Apply an inbound edit to the locally stored original. An edit whose original
 * is missing or was stored from a different sender is rejected with a trace line.
 */
internal suspend fun persistInboundEdit(
    transaction: PersonalSelfStore.Transaction,
    messages: MessagesRepository,
    resolvedGroup: Group,
    updatesMessageId: BinaryData,
    sender: PrincipalId,
    payload: P2PMessage,
    service: MessengerSyncService,
) {
    val target = messages.findMessage(transaction, resolvedGroup.groupId, MessageId(updatesMessageId))
    // Only the original author may edit: a missing original and a different sender are both
    // rejected, and nothing is written.
    if (target == null || target.senderPrincipalId != sender) {
        // The found and senderMatch flags tell the two rejection causes apart. Ids are cut to 8
        // hex characters.
        service.trace(
            "inbound edit rejected group=${resolvedGroup.groupId.toHex().take(8)} " +
                "original=${updatesMessageId.toHex().take(8)} " +
                "found=${target != null} senderMatch=${target?.senderPrincipalId == sender}"
        )
        return
    }
    val now = Clock.System.now()
    // Only text and attachments come from the payload. Sender, ids and other stored fields stay as
    // stored.
    val updated = target.copy(
        body = target.body.copy(
            text = payload.body.text,
            attachments = payload.body.attachments
        ),
        editedAt = now
    )
    messages.replace(transaction, updated)
    if (updated.isDeleted) {
        // A deleted message is removed from the local store instead of being updated.
        service.context.localDataStore?.deleteMessage(resolvedGroup.groupId, MessageId(updatesMessageId))
    } else {
        // With no local data store, only the repository copy changes. A merge also brings back a
        // message that an earlier delete removed from the local store (undo).
        service.context.localDataStore?.mergeMessages(updated.groupId, listOf(updated))
    }
    service.trace(
        "inbound edit applied group=${resolvedGroup.groupId.toHex().take(8)} " +
            "original=${updatesMessageId.toHex().take(8)}"
    )
}
