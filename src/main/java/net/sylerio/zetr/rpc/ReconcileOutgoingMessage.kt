/*
 * Runs the outgoing-message recovery inside one store transaction, so the lookup and any
 * re-enqueue share it. A null result means the stored message was not found.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.GroupMessage

internal suspend fun reconcileOutgoingMessage(
    store: PersonalSelfStore,
    groupId: BinaryData,
    outgoing: GroupMessage,
    recipients: List<PrincipalId>,
    service: MessengerSyncService,
): GroupMessage? = store.transaction {
    reconcileOutgoingMessageTransaction(
        transaction = this,
        store = store,
        groupId = groupId,
        outgoing = outgoing,
        recipients = recipients,
        service = service,
    )
}
