/*
 * Marks a group's received messages from other senders as read, sends each such sender a read
 * receipt, then advances the group's stored read mark and the local last-read time to the newest
 * read message's creation time.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.GroupId
import selnero.GroupMessageStatus

internal suspend fun markGroupMessagesRead(
    store: PersonalSelfStore,
    groupId: BinaryData,
    service: MessengerSyncService,
): Boolean {
    val repository = MessagesRepository(store)
    // Stays 0 unless a replace succeeds, so the read-mark update below is skipped when nothing
    // changed.
    var newestReadMs = 0L
    // One timestamp is shared by all read receipts of this pass
    val readAt = Clock.System.now()
    var anyRead = false
    for (message in repository.loadAll(GroupId(groupId))) {
        yield()
        // Own messages and ones not in RECEIVED status are left untouched and get no receipt.
        if (message.senderPrincipalId != service.context.ownerPrincipalId &&
            message.status == GroupMessageStatus.RECEIVED
        ) {
            val updated = repository.replace(message.copy(status = GroupMessageStatus.READ))
            if (updated) {
                anyRead = true
                val createdMs = message.body.createdAt.toEpochMilliseconds()
                if (createdMs > newestReadMs) newestReadMs = createdMs
            }
            // Receipt delivery failures are ignored
            runCatching {
                service.sendReadReceipt(
                    message.senderPrincipalId,
                    message.messageId,
                    GroupId(groupId),
                    readAt,
                )
            }
        }
    }
    if (newestReadMs > 0L) {
        val markName = service.readMarkName(groupId)
        // Keeps the larger value so the mark never moves back: stored 500 with newest 300 leaves
        // 500.
        store.update(MessagesRepository.READ_MARKS_NAMESPACE, markName, Long.serializer()) { previous ->
            val current = previous ?: 0L
            if (newestReadMs > current) newestReadMs else current
        }
        // Skipped when no local data store is set.
        service.context.localDataStore?.updateLastReadAtMs(GroupId(groupId), newestReadMs)
    }
    return anyRead
}
