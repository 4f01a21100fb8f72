/*
 * Appends a group message and, in the same transaction, queues it in the outbox for recipients
 * that failed, tagged with its page index.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage

internal suspend fun persistDraft(
    store: PersonalSelfStore,
    messageToStore: GroupMessage,
    failedRecipients: List<PrincipalId>,
) {
    store.transaction {
        val location = MessagesRepository(store).appendAndLocate(this, messageToStore)
            ?: return@transaction
        if (failedRecipients.isNotEmpty()) {
            GroupOutboxRepository(store).enqueue(
                this,
                messageToStore,
                failedRecipients,
                location.pageIndex,
            )
        }
    }
}
