package net.sylerio.zetr.rpc

import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.P2PMessage
import selnero.groupIdFromMetadata
import selnero.p2pGroupIdFor

internal class MessengerSyncService(
    private val context: MessengerSyncContext,
) {
    companion object

    private suspend fun persistInboundMessage(
        store: PersonalSelfStore,
        sender: PrincipalId,
        payload: P2PMessage,
    ): Boolean {
        val isOwn = sender == context.ownerPrincipalId

        if (!isOwn) {
            // Preview fires before anything is stored, and only for other senders; the group comes
            // from the body metadata, falling back to the pairwise group with the owner.
            context.onEarlyMessagePreview?.invoke(
                GroupMessage(
                    groupId = payload.body.groupIdFromMetadata()
                        ?: p2pGroupIdFor(context.ownerPrincipalId, sender),
                    sender = sender,
                    body = payload.body,
                    status = GroupMessageStatus.RECEIVED,
                    receivedAt = Clock.System.now(),
                ),
            )
        }

        val groups = GroupsRepository(store)
        val messages = MessagesRepository(store)
        val group = ensureInboundGroup(groups, sender, payload.body)
        trace("inbound message-resolved sender=${sender.toHex().take(8)} group=${group.groupId.toHex().take(8)} message=${payload.body.messageId.toHex().take(8)}")

        // A message that updates an earlier one is applied as an edit, not appended.
        val targetMessageId = payload.body.updatesMessageId
        if (targetMessageId != MessageId.EMPTY) {
            store.transaction {
                val target = messages.get(group.groupId, targetMessageId)
                // An edit applies only when the target exists and the sender wrote it or is the
                // group admin.
                if (target != null &&
                    (target.sender == sender || group.adminPrincipalId == sender)
                ) {
                    val editedBody = payload.body.copy(editedAt = editedAtFromMetadata() ?: payload.body.createdAt)
                    // The owner's own messages keep their status after an edit, while others'
                    // messages become RECEIVED.
                    val status = if (target.sender == context.ownerPrincipalId) target.status else GroupMessageStatus.RECEIVED
                    messages.put(target.copy(body = editedBody, status = status))
                } else {
                    // Otherwise the edit is kept as a shadow row tied to the target message ID
                    // rather than dropped.
                    messages.put(
                        SyntheticMessageShadowRow(
                            sender = sender,
                            createdAt = payload.body.createdAt,
                            streamId = group.groupId,
                            targetMessageId = targetMessageId,
                            isEdit = true,
                            body = payload.body,
                        ),
                    )
                }
            }
            // Edits return here, so they never bump the group's updatedAt and are never
            // acknowledged.
            return true
        }

        // newerOf keeps updatedAt from moving backwards when an older message arrives late.
        val updatedGroup = group.copy(updatedAt = newerOf(group.updatedAt, payload.body.createdAt))
        val statusMessage = GroupMessage(
            groupId = group.groupId,
            sender = sender,
            body = payload.body,
            status = if (isOwn) GroupMessageStatus.SENT else GroupMessageStatus.RECEIVED,
            receivedAt = Clock.System.now(),
        )
        // The group is written only if the append stored a new row, both inside one transaction.
        val appended = store.transaction {
            if (!messages.append(statusMessage)) {
                false
            } else {
                groups.put(updatedGroup)
                true
            }
        }
        if (!appended) {
            // Already stored: refresh the group locally and still acknowledge the sender.
            trace("inbound duplicate group=${group.groupId.toHex().take(8)} message=${payload.body.messageId.toHex().take(8)}")
            context.localDataStore?.upsertGroupFromServer(updatedGroup)
            if (!isOwn) {
                sendMessageAck(sender, payload.body.messageId, group.groupId)
                return true
            }
            // Own duplicates send no ack, but the local store still gets the message.
            val dataStore = context.localDataStore
                ?: return true
            dataStore.appendMessage(statusMessage)
            return true
        }

        context.localDataStore?.appendMessage(statusMessage)
        context.localDataStore?.upsertGroupFromServer(updatedGroup)
        if (!isOwn) {
            maybeRequestGroupInfo(groups, updatedGroup, sender, payload.body)
            sendMessageAck(sender, payload.body.messageId, group.groupId)
        }
        trace("inbound appended group=${group.groupId.toHex().take(8)} message=${payload.body.messageId.toHex().take(8)}")
        return true
    }
}
