/*
 * Retries a message inside one store transaction, returning the re-queued message or null when
 * refused.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

import selnero.GroupMessage

internal suspend fun retryFailedMessage(
    store: PersonalSelfStore,
    groupId: BinaryData,
    messageId: BinaryData,
    service: MessengerSyncService,
): GroupMessage? = store.transaction {
    retryFailedMessageTransaction(this, store, groupId, messageId, service)
}
