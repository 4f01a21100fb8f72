package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import selnero.GroupInfoRequest
import selnero.GroupInfoSnapshot
import selnero.GroupMessage
import selnero.GroupMessageKind
import selnero.MessageAck
import selnero.P2PMessage
import selnero.ReadReceipt
import selnero.packZePackage
import selnero.unpackZePackage

class MessengerSyncService(
    internal val context: MessengerSyncContext,
) {
    private val storeLock = Mutex()
    private var sharedStore: PersonalSelfStore? = null

    private var storeClosed: Boolean = false

    companion object {
        @Deprecated(
            "Use MessagesRepository.READ_MARKS_NAMESPACE",
            ReplaceWith("MessagesRepository.READ_MARKS_NAMESPACE"),
        )
        const val READ_MARKS_NAMESPACE = MessagesRepository.READ_MARKS_NAMESPACE
    }

    suspend fun close() {
        // The store is detached and storeClosed is set under the same lock that guards
        // sharedStore, and it is closed only after the lock is released.
        val store: PersonalSelfStore? = storeLock.withLock {
            storeClosed = true
            sharedStore.also { sharedStore = null }
        }
        // failures while closing the store are ignored
        runCatching { store?.close() }
        trace("close")
    }

    suspend fun persistInboundDelivery(
        delivered: DeliveredClientBlock,
    ): Boolean = withStore { store ->
        if (!isMessengerInbound(delivered.block)) return@withStore false
        val data = delivered.block.from
        // A decode failure is logged, and the null message falls through to false.
        val decoded = runCatching { unpackZePackage(delivered.block.payload) }
        decoded.exceptionOrNull()?.let { err ->
            trace("inbound decode-failed block=${delivered.blockId.toHex().take(8)} sender=${data.toHex().take(8)} error=${err.message}")
        }
        val message = decoded.getOrNull()
        trace("inbound delivery block=${delivered.blockId.toHex().take(8)} sender=${data.toHex().take(8)} payload=${message?.let { it::class.simpleName } ?: "unknown"}")
        when (message) {
            is P2PMessage -> persistInboundMessage(store, data, message)
            is MessageAck -> applyMessageAck(store, data, message)
            is ReadReceipt -> {
                applyReadReceipt(store, data, message)
                true
            }
            is GroupInfoRequest -> {
                handleGroupInfoRequest(store, data, message)
                true
            }
            is GroupInfoSnapshot -> {
                applyGroupInfoSnapshot(store, data, message)
                true
            }
            else -> false
        }
    }

    suspend fun collectIncoming(
        onAccepted: suspend (DeliveredClientBlock) -> Unit = {},
    ) {
        val accepted = onAccepted
        context.clientSession.incoming.collect { delivered ->
            runCatching {
                // A delivery is acknowledged only when persistInboundDelivery returns true.
                // Unrecognised or undecodable blocks leave accepted uncompleted.
                if (persistInboundDelivery(delivered)) {
                    delivered.accepted.complete(Unit)
                    accepted(delivered)
                }
            }.onFailure { error ->
                if (!delivered.accepted.isCompleted) delivered.accepted.completeExceptionally(error)
            }
        }
    }

    suspend fun markGroupMessagesRead(
        groupId: BinaryData,
    ): Boolean = withStore { store ->
        store.update("zetr.read_marks", readMarkName(groupId), Long.serializer()) { prevAt ->
            val nowMs = Clock.System.now().toEpochMilliseconds()
            // This keeps the newer timestamp, so a clock that went backwards never lowers the
            // mark. For example, with prevAt 1000 and nowMs 900, the mark stays at 1000.
            if (nowMs > (prevAt ?: 0L)) nowMs else prevAt
        }
        // The set excludes our own handle. With no other participants, the read mark is still
        // saved but no receipts are sent.
        val participants = store.list(groupParticipantsContainer).filter { participant ->
            participant.groupId == groupId && participant.handle != ownHandle
        }.toSet()
        if (participants.isNotEmpty()) {
            // This guards against duplicate message ids, so each id gets only one receipt per
            // participant.
            val receiptsSent = mutableSetOf<BinaryData>()
            // Receipts go out oldest first, with ties ordered by hex id. Our own, already read and
            // SYSTEM messages are skipped.
            store.list(messagesContainer)
                .filter { message ->
                    message.groupId == groupId &&
                        message.from != ownHandle &&
                        message.readAtMs == null &&
                        message.kind != GroupMessageKind.SYSTEM
                }
                .sortedWith(compareBy<GroupMessage> { it.sentAtMs }.thenBy { it.id.toHex() })
                .forEach { message ->
                    if (receiptsSent.add(message.id)) {
                        // This sends messages × participants receipts. For example, 3 unread
                        // messages and 2 participants give 6 sends.
                        participants.forEach { participant ->
                            context.clientSession.send(
                                participant.handle,
                                ReadReceipt(message.id, groupId).packZePackage(),
                            )
                        }
                    }
                }
        }
        true
    }

    suspend fun saveReadMark(groupId: BinaryData, atMs: Long) {
        withStore { store ->
            // keeps the latest read mark, never moves it back
            store.update("zetr.read_marks", readMarkName(groupId), Long.serializer()) { prevAt ->
                if (atMs > (prevAt ?: 0L)) atMs else prevAt
            }
        }
    }

    suspend fun retryFailedMessage(
        groupId: BinaryData,
        messageId: BinaryData,
    ): GroupMessage = withStore { store ->
        val original = (messagesIn(store) + systemInfosIn(store)).singleOrNull {
            it.id == messageId && it.isFailed
        } ?: return@withStore error("failed message is not available for retry")
        val body = original.targetBody
            ?: return@withStore error("message is not a retriable text or notification")

        val members = membersIn(store, groupId)

        val retryId = computeRetryMessageId(original.id, original.retryCount)

        // The retry keeps the original sentAtMs and readAtMs and links back through
        // retryOfMessageId.
        val result = sendGroupMessageToTargets(
            store = store,
            groupId = groupId,
            body = body,
            kind = original.kind,
            targets = members.targets,
            messageId = retryId,
            sentAtMs = original.sentAtMs,
            readAtMs = original.readAtMs,
            retryOfMessageId = original.id,
            retryCount = original.retryCount,
            replicaCreators = members.replicaCreators,
        )

        result.message
    }

}
