/*
 * Appends an inbound group message and upserts its group within one caller-supplied transaction.
 */
package net.sylerio.zetr.rpc

import selnero.Group
import selnero.GroupMessage

internal suspend fun appendInboundMessage(
    transaction: PersonalSelfStore.Transaction,
    messages: MessagesRepository,
    inboundMessage: GroupMessage,
    groups: GroupsRepository,
    updatedGroup: Group
): Boolean {
    val appended = messages.append(transaction, inboundMessage)
    // Runs even when append returns false, so the group is still saved.
    groups.upsertGroup(transaction, updatedGroup)
    return appended
}
