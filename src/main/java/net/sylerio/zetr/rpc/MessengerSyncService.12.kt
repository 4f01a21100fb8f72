package net.sylerio.zetr.rpc

import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupInfoRequest
import selnero.GroupInfoSnapshot
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageAck
import selnero.ReadReceipt
import selnero.canAdminister
import selnero.governanceParticipants
import selnero.mergeGroupInfoSnapshotForOwner
import selnero.p2pGroupIdFor

internal class MessengerSyncService(
    private val context: MessengerSyncContext,
) {
    private suspend fun applyMessageAck(store: PersonalSelfStore, sender: BinaryData, payload: MessageAck): Boolean {
        val groupId = payload.groupId ?: p2pGroupIdFor(context.ownerPrincipalId, sender)
        trace("ack apply sender=${sender.toHex().take(8)} group=${groupId.toHex().take(8)} message=${payload.messageId.toHex().take(8)}")
        val repository = MessagesRepository(store)
        return store.transaction {
            repository.applyAck(groupId, payload)
        }
    }

    private suspend fun applyReadReceipt(store: PersonalSelfStore, sender: BinaryData, payload: ReadReceipt) {
        val groupId = payload.groupId ?: p2pGroupIdFor(context.ownerPrincipalId, sender)
        trace("read-receipt apply sender=${sender.toHex().take(8)} group=${groupId.toHex().take(8)} message=${payload.messageId.toHex().take(8)}")
        store.transaction {
            val repository = MessagesRepository(store)
            promoteOutgoingMessageStatus(this, repository, groupId, payload.messageId, GroupMessageStatus.READ)
        }
        context.localDataStore?.promoteMessageStatus(
            groupId = groupId,
            messageId = payload.messageId,
            status = GroupMessageStatus.READ,
        )
    }

    private suspend fun reconcileOutgoingMessage(
        groupId: BinaryData,
        message: GroupMessage,
        visibleRecipients: List<PrincipalId>,
    ): GroupMessage {
        return withStore { store ->
            var current = message
            current = reconcileOutgoingBodyHash(
                store = store,
                groupId = groupId,
                message = current,
                trace = ::trace,
            )
            current = removeReadParticipantsFromRequired(
                store = store,
                groupId = groupId,
                message = current,
                trace = ::trace,
            )
            reconcileOutgoingMessageAcks(
                store = store,
                groupId = groupId,
                message = current,
                ownerPrincipalId = context.ownerPrincipalId,
                visibleRecipients = visibleRecipients,
                trace = ::trace,
            )
        }
    }

    private suspend fun handleGroupInfoRequest(store: PersonalSelfStore, sender: BinaryData, payload: GroupInfoRequest) {
        val repository = GroupsRepository(store)
        val group = repository.findGroup(payload.groupId) ?: return
        if (!group.canAdminister(sender)) return
        trace("group-info request sender=${sender.toHex().take(8)} group=${payload.groupId.toHex().take(8)}")
        val snapshot = GroupInfoSnapshot(
            groupId = group.groupId,
            name = group.name,
            icon = group.icon,
            metadataUpdatedAt = group.metadataUpdatedAt,
            metadataUpdatedBy = group.metadataUpdatedBy,
            participants = group.governanceParticipants(),
            memberPrincipalIds = group.memberPrincipalIds,
        )
        publishTo(sender, snapshot)
    }

    private suspend fun applyGroupInfoSnapshot(store: PersonalSelfStore, sender: BinaryData, payload: GroupInfoSnapshot) {
        val repository = GroupsRepository(store)
        val existing = repository.findGroup(payload.groupId)
        // A known group accepts snapshots only from its administrators.
        if (existing != null && !existing.canAdminister(sender)) {
            return
        }
        trace("group-info snapshot sender=${sender.toHex().take(8)} group=${payload.groupId.toHex().take(8)} participants=${payload.participants.size}")
        val merged = mergeGroupInfoSnapshotForOwner(
            existing = existing,
            ownerPrincipalId = context.ownerPrincipalId,
            sender = sender,
            snapshot = payload,
            now = Clock.System.now(),
        )
        repository.upsertGroup(
            merged.copy(extensionData = existing?.extensionData.orEmpty().withoutMetadataRequestState()),
        )
    }
}
