/*
 * Runs the append-and-enqueue steps for an outgoing group message inside one store transaction,
 * handing that transaction to the helper that does the work.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.GroupMessage

internal suspend fun appendOutgoingMessageStore(
    store: PersonalSelfStore,
    message: GroupMessage,
    recipients: List<PrincipalId>,
) {
    store.transaction {
        appendOutgoingMessageTransaction(
            transaction = this,
            store = store,
            message = message,
            recipients = recipients,
        )
    }
}
