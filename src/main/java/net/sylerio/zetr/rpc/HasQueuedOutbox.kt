/*
 * Reports whether the store's group outbox still holds any queued messages.
 */
package net.sylerio.zetr.rpc

suspend fun hasQueuedOutbox(store: PersonalSelfStore): Boolean {
    return GroupOutboxRepository(store).hasQueuedMessages()
}
