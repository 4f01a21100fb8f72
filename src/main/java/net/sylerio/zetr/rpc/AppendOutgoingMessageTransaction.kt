/*
 * Appends an outgoing message, then queues it in the group outbox when there are recipients.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.GroupMessage

internal suspend fun appendOutgoingMessageTransaction(
    transaction: PersonalSelfStore.Transaction,
    store: PersonalSelfStore,
    message: GroupMessage,
    recipients: List<PrincipalId>,
) {
    // If the append returns no location, the function returns here, so no outbox entry is created;
    // otherwise the entry records the page index the append reported.
    val location = MessagesRepository(store).appendAndLocate(transaction, message) ?: return
    if (recipients.isNotEmpty()) {
        GroupOutboxRepository(store).enqueue(transaction, message, recipients, location.pageIndex)
    }
}
