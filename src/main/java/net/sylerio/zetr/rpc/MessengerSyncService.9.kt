package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Group
import selnero.MessageBody
import selnero.activeParticipantIdsExcluding
import selnero.applyInboundMetadataHintForOwner
import selnero.asDirectRoom
import selnero.bootstrapAdminParticipants
import selnero.groupIdFromMetadata
import selnero.groupMembersFromMetadata
import selnero.groupTitleFromMetadata
import selnero.isDirectRoom
import selnero.p2pGroupIdFor
import selnero.senderDisplayNameFromMetadata
import selnero.withDirectPeerDisplayNameHint
import selnero.withGovernanceParticipants

/**
 * Keeps the sync settings in one context and lazily opens a single PersonalSelfStore that all
 * store work shares.
 */
class MessengerSyncService(
    client: RpcClient,
    vaultClient: RpcClient? = null,
    ownerPrincipalId: PrincipalId,
    ownerSigningKey: SignPrivateKey,
    vaultId: BinaryData,
    serviceResponseSignerId: PrincipalId,
    strictVerifiedServiceResponses: Boolean,
    traceSink: ((String) -> Unit)? = null,
    traceLabel: String = "",
    localDataStore: ClientLocalDataStore? = null,
    storeSession: SelfStoreSession = defaultSelfStoreSession,
) {
    private val context = MessengerSyncContext(
        client = client,
        vaultClient = vaultClient,
        ownerPrincipalId = ownerPrincipalId,
        ownerSigningKey = ownerSigningKey,
        vaultId = vaultId,
        serviceResponseSignerId = serviceResponseSignerId,
        strictVerifiedServiceResponses = strictVerifiedServiceResponses,
        traceSink = traceSink,
        traceLabel = traceLabel,
        localDataStore = localDataStore,
        storeSession = storeSession,
    )

    private suspend fun ensureInboundGroup(
        groups: GroupsRepository,
        sender: PrincipalId,
        body: MessageBody,
    ): Group {
        // Group id metadata marks a group message; without it the message goes to the direct room
        // with the sender.
        groupIdFromMetadata(body)?.let { gid ->
            groups.findGroup(gid)?.let { return mergeInboundGroupMetadata(it, sender, body) }
            // Empty member metadata falls back to the sender alone, and duplicates are dropped.
            val members = groupMembersFromMetadata(body).ifEmpty { listOf(sender) }.distinct()
            val group = withGovernanceParticipants(
                Group(
                    groupId = gid,
                    title = groupTitleFromMetadata(body).normalizeGroupName(),
                    titleUpdatedAt = if (groupTitleFromMetadata(body).normalizeGroupName() != null) body.createdAt else null,
                    titleUpdatedBy = if (groupTitleFromMetadata(body).normalizeGroupName() != null) sender else null,
                    createdAt = body.createdAt,
                    updatedAt = body.createdAt,
                ),
                owner = context.ownerPrincipalId,
                defaultParticipants = bootstrapAdminParticipants(
                    members + context.ownerPrincipalId,
                    body.createdAt,
                    sender,
                ),
            )
            groups.upsertGroup(group)
            context.localDataStore?.upsertGroupFromServer(group)
            return group
        }

        // The direct room id comes from the owner and sender ids, so the same pair always finds
        // the same room.
        val p2pGroupId = p2pGroupIdFor(context.ownerPrincipalId, sender)
        val existing = groups.findGroup(p2pGroupId)
        if (existing != null) {
            return withDirectPeerDisplayNameHint(
                asDirectRoom(existing.copy(title = null, updatedAt = newerOf(existing.updatedAt, body.createdAt))),
                senderDisplayNameFromMetadata(body),
            )
        }
        val group = withDirectPeerDisplayNameHint(asDirectRoom(withGovernanceParticipants(
            Group(
                groupId = p2pGroupId,
                title = null,
                createdAt = body.createdAt,
                updatedAt = body.createdAt,
            ),
            owner = context.ownerPrincipalId,
            defaultParticipants = bootstrapAdminParticipants(
                listOf(
                    context.ownerPrincipalId,
                    sender,
                ),
                body.createdAt,
                sender,
            ),
        )), senderDisplayNameFromMetadata(body))
        groups.upsertGroup(group)
        context.localDataStore?.upsertGroupFromServer(group)
        return group
    }

    private fun mergeInboundGroupMetadata(group: Group, sender: PrincipalId, body: MessageBody): Group =
        applyInboundMetadataHintForOwner(
            group,
            context.ownerPrincipalId,
            sender,
            groupTitleFromMetadata(body),
            groupMembersFromMetadata(body),
            body.createdAt,
        )

    private fun buildRecipientMemberSnapshot(group: Group?, recipientPrincipalId: PrincipalId): List<PrincipalId> =
        (group?.let { activeParticipantIdsExcluding(it, recipientPrincipalId) } ?: emptyList()).distinct()

    /**
     * && binds tighter than ||, so a room is direct if it is flagged as one, or if it has exactly
     * one other active participant, no invite codes, and the derived pair id. The size check runs
     * first, so single() cannot throw.
     */
    private fun isP2pGroup(group: Group): Boolean =
        isDirectRoom(group) ||
            activeParticipantIdsExcluding(group, context.ownerPrincipalId).size == 1 &&
            group.inviteCodes.isEmpty() &&
            group.groupId == p2pGroupIdFor(
                context.ownerPrincipalId,
                activeParticipantIdsExcluding(group, context.ownerPrincipalId).single(),
            )

    private fun isMessengerInbound(block: ClientBlock): Boolean =
        block.port == 411u || block.port == 410u && block.fromPort == 411u

    // Runs the block on the shared store; a recoverable store failure resets the store and retries once.
    private suspend fun <T> withStore(block: suspend (PersonalSelfStore) -> T): T {
        // At most two tries: the first call and one retry after a reset.
        var attempt = 0
        while (true) {
            val store = getSharedStore()
            try {
                return block(store)
            } catch (e: Throwable) {
                if (!isRecoverableStoreFailure(e) || attempt >= 1) throw e
                trace("store-reset reason=${e.message}")
                // The reset drops the failed store so the retry opens a new one.
                resetSharedStore()
                attempt++
            }
        }
    }

    /**
     * Runs under the lock so concurrent callers get the same store. Once closed, this throws
     * IllegalStateException.
     */
    private suspend fun getSharedStore(): PersonalSelfStore = storeLock.withLock {
        check(!storeClosed) { "messenger sync service is closed" }
        sharedStore ?: PersonalSelfStore(
            context.storeSession,
            context.ownerPrincipalId,
            context.ownerSigningKey,
            context.vaultId,
            context.serviceResponseSignerId,
        ).also {
            sharedStore = it
            trace("store-open")
        }
    }

    private val storeLock = Mutex()

    /**
     * Read and written only under storeLock.
     */
    private var sharedStore: PersonalSelfStore? = null
    private var storeClosed: Boolean = false

}
