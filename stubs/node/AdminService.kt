// Stand-in for the project's node server, which can't be had: its admin service (AdminRpc on
// AdminPorts.ADMIN_RPC), in memory: access tiers per principal with their history, access
// invites (AccessInviteStateRecord in an InMemoryAccessInviteStore, signed by the node key),
// stats of the other services, and the metrics of this single node (it has no peers, so nothing
// replicates). Principals start as GUEST; an invite raises its redeemer to the invite's tier.
// Tier changes and bans need AUTHORITY; an invite can be made only up to the maker's own tier.
package node

import kotlin.time.Clock
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.core.AccessInviteStateRecord
import net.sylerio.zetr.bus.core.InMemoryAccessInviteStore
import net.sylerio.zetr.bus.core.NodeMembershipRecord
import net.sylerio.zetr.bus.core.NodeMembershipState
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.core.accessInviteSigningPayload
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.NodeId
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreServiceStats
import net.sylerio.zetr.bus.protocol.SelfStoredHeadState
import net.sylerio.zetr.bus.protocol.VaultServiceStats
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.AdminAccessGetResult
import net.sylerio.zetr.rpc.AdminAccessHistoryGetResult
import net.sylerio.zetr.rpc.AdminAccessHistoryItem
import net.sylerio.zetr.rpc.AdminAccessInviteCreateResult
import net.sylerio.zetr.rpc.AdminAccessInviteListResult
import net.sylerio.zetr.rpc.AdminAccessInviteRevokeResult
import net.sylerio.zetr.rpc.AdminAccessInviteUsage
import net.sylerio.zetr.rpc.AdminAccessInviteView
import net.sylerio.zetr.rpc.AdminAccessMutationResult
import net.sylerio.zetr.rpc.AdminAccessView
import net.sylerio.zetr.rpc.AdminAuthorizationMetrics
import net.sylerio.zetr.rpc.AdminAuthzReplicationMetrics
import net.sylerio.zetr.rpc.AdminMembershipGetResult
import net.sylerio.zetr.rpc.AdminMetricsSnapshotResult
import net.sylerio.zetr.rpc.AdminReplicateNowResult
import net.sylerio.zetr.rpc.AdminRpc
import net.sylerio.zetr.rpc.AdminRuntimeMetrics
import net.sylerio.zetr.rpc.AdminSelfStoreReplicationMetrics
import net.sylerio.zetr.rpc.AdminTransportMetrics
import net.sylerio.zetr.rpc.AdminVaultReplicationMetrics
import net.sylerio.zetr.rpc.RemoteException
import net.sylerio.zetr.rpc.RpcLocalInterface

class AdminService(
    private val nodeSigningKey: SigningSecretKey,
    private val vault: VaultService,
    private val selfStore: SelfStoreService,
    private val e2e: E2ePrekeyService,
    private val liveLanes: suspend () -> Int,
) {
    private val nodePrincipalId = PrincipalId(BinaryData.of(nodeSigningKey.verifyingKey.keyBytes))
    private val startedAtSec = now()
    private val access = mutableMapOf<PrincipalId, AdminAccessView>()
    private val history = mutableListOf<AdminAccessHistoryItem>()
    private val invites = InMemoryAccessInviteStore()
    private var allowed = 0L
    private var denied = 0L

    private fun now() = Clock.System.now().epochSeconds

    private fun view(principal: PrincipalId) = access[principal] ?: AdminAccessView(principal, RightsTier.GUEST, implicit = true)

    private fun require(allowedIf: Boolean) {
        if (allowedIf) allowed++ else { denied++; throw RemoteException("forbidden", "not allowed for this tier") }
    }

    private fun setTier(principal: PrincipalId, tier: RightsTier, changedBy: PrincipalId, invitePayload: BinaryData? = null): AdminAccessMutationResult {
        val previous = view(principal)
        if (previous.tier == tier) return AdminAccessMutationResult(principal, tier, tier, false, previous.version, invitePayload)
        val version = (previous.version ?: 0) + 1
        val at = now()
        access[principal] = AdminAccessView(principal, tier, changedBy, nodePrincipalId, at, version)
        history += AdminAccessHistoryItem(principal, EntitlementId(BinaryData.random(16)), tier, version, changedBy, nodePrincipalId, at)
        return AdminAccessMutationResult(principal, previous.tier, tier, true, version, invitePayload)
    }

    private fun codeHash(code: String) = WireCodec.hash(BinaryData.fromUtf8(code))
    private fun fingerprint(codeHash: BinaryData) = codeHash.toHex().take(16)

    private fun signed(record: AccessInviteStateRecord) = record.copy(
        signature = BinaryData.of(nodeSigningKey.sign(accessInviteSigningPayload(record).toByteArray().asUByteArray())),
    )

    private fun AccessInviteStateRecord.isActive(at: Long) = revokedAtSec == null && expiresAtSec > at &&
        (usage == AdminAccessInviteUsage.REUSABLE || redemptionCount == 0L)

    private fun AccessInviteStateRecord.toView() = AdminAccessInviteView(
        fingerprint(codeHash), tier, createdBy, createdAtSec, expiresAtSec, usage, payload != null, isActive(now()),
        redemptionCount, usedBy, usedAtSec, revokedBy, revokedAtSec,
    )

    /** Makes an invite as [maker]; the result carries the code, which the node keeps only as a hash. */
    suspend fun createInvite(
        maker: PrincipalId, tier: RightsTier, expiresAtSec: Long, payload: BinaryData?, usage: AdminAccessInviteUsage,
    ): AdminAccessInviteCreateResult {
        val code = BinaryData.random(16).toHex()
        val at = now()
        val record = AccessInviteStateRecord(
            codeHash = codeHash(code), tier = tier, createdBy = maker, createdAtSec = at, expiresAtSec = maxOf(expiresAtSec, at),
            payload = payload, usage = usage, version = 1, issuerId = nodePrincipalId, changedBy = maker, signature = BinaryData.EMPTY,
        )
        invites.upsert(signed(record))
        return AdminAccessInviteCreateResult(code, fingerprint(record.codeHash), tier, record.expiresAtSec, payload, usage)
    }

    private suspend fun findInvite(code: String?, codeFingerprint: String?) =
        code?.let { invites.get(codeHash(it)) } ?: codeFingerprint?.let { f -> invites.listAll().firstOrNull { fingerprint(it.codeHash) == f } }

    fun serveOn(li: RpcLocalInterface<String>) {
        li.on(AdminRpc.accessGet) { _, req -> AdminAccessGetResult(synchronized(this) { view(req.principalId) }) }
        li.on(AdminRpc.accessHistoryGet) { _, req ->
            AdminAccessHistoryGetResult(synchronized(this) { history.filter { it.principalId == req.principalId } })
        }
        li.on(AdminRpc.accessSetTier) { ctx, req ->
            synchronized(this) {
                require(view(ctx.remotePrincipalId).tier == RightsTier.AUTHORITY)
                setTier(req.principalId, req.tier, ctx.remotePrincipalId)
            }
        }
        li.on(AdminRpc.accessBan) { ctx, req ->
            synchronized(this) {
                require(view(ctx.remotePrincipalId).tier == RightsTier.AUTHORITY)
                setTier(req.principalId, RightsTier.BANNED, ctx.remotePrincipalId)
            }
        }
        li.on(AdminRpc.accessUnban) { ctx, req ->
            synchronized(this) {
                require(view(ctx.remotePrincipalId).tier == RightsTier.AUTHORITY)
                if (view(req.principalId).tier == RightsTier.BANNED) setTier(req.principalId, RightsTier.GUEST, ctx.remotePrincipalId)
                else view(req.principalId).let { AdminAccessMutationResult(it.principalId, it.tier, it.tier, false, it.version) }
            }
        }
        li.on(AdminRpc.accessInviteCreate) { ctx, req ->
            val makerTier = synchronized(this) { view(ctx.remotePrincipalId).tier }
            require(makerTier >= RightsTier.KNOWN && req.tier <= makerTier)
            createInvite(ctx.remotePrincipalId, req.tier, req.expiresAtSec, req.payload, req.usage)
        }
        li.on(AdminRpc.accessInviteRedeem) { ctx, req ->
            val record = invites.get(codeHash(req.code)) ?: throw RemoteException("invite-not-found", "unknown invite code")
            val at = now()
            when {
                record.revokedAtSec != null -> throw RemoteException("invite-revoked", "the invite was revoked")
                record.expiresAtSec <= at -> throw RemoteException("invite-expired", "the invite has expired")
                !record.isActive(at) -> throw RemoteException("invite-used", "the invite was already used")
            }
            val redeemed = signed(record.copy(
                redemptionCount = record.redemptionCount + 1, usedBy = ctx.remotePrincipalId, usedAtSec = at,
                version = record.version + 1, changedBy = ctx.remotePrincipalId,
            ))
            invites.upsert(redeemed)
            synchronized(this) {
                val current = view(ctx.remotePrincipalId).tier
                if (current == RightsTier.BANNED) throw RemoteException("forbidden", "banned")
                setTier(ctx.remotePrincipalId, maxOf(current, record.tier), nodePrincipalId, record.payload)
            }
        }
        li.on(AdminRpc.accessInviteList) { ctx, req ->
            val authority = synchronized(this) { view(ctx.remotePrincipalId).tier == RightsTier.AUTHORITY }
            val at = now()
            AdminAccessInviteListResult(invites.listAll()
                .filter { (authority || it.createdBy == ctx.remotePrincipalId) && (req.includeInactive || it.isActive(at)) }
                .map { it.toView() })
        }
        li.on(AdminRpc.accessInviteRevoke) { ctx, req ->
            val record = findInvite(req.code, req.codeFingerprint) ?: throw RemoteException("invite-not-found", "unknown invite")
            require(record.createdBy == ctx.remotePrincipalId || synchronized(this) { view(ctx.remotePrincipalId).tier == RightsTier.AUTHORITY })
            if (record.revokedAtSec != null) return@on AdminAccessInviteRevokeResult(false, record.toView())
            val revoked = signed(record.copy(
                revokedBy = ctx.remotePrincipalId, revokedAtSec = now(), version = record.version + 1, changedBy = ctx.remotePrincipalId,
            ))
            invites.upsert(revoked)
            AdminAccessInviteRevokeResult(true, revoked.toView())
        }
        li.on(AdminRpc.vaultStatsGet) { _, _ ->
            synchronized(vault) {
                VaultServiceStats(vault.blobs.size, vault.aliases.size, vault.blobs.size, vault.aliases.size, vault.aliases.size)
            }
        }
        li.on(AdminRpc.selfStoreStatsGet) { _, _ ->
            synchronized(selfStore) {
                val heads = selfStore.heads.values
                SelfStoreServiceStats(
                    ownerCount = heads.map { it.ownerPrincipalId }.toSet().size,
                    slotCount = heads.size,
                    activeHeadCount = heads.count { it.state == SelfStoredHeadState.ACTIVE },
                    tombstoneHeadCount = heads.count { it.state == SelfStoredHeadState.DELETED },
                    blobCount = selfStore.blobs.size,
                    totalStoredBytes = selfStore.blobs.values.sumOf { it.ciphertext.size.toLong() },
                )
            }
        }
        li.on(AdminRpc.e2ePrekeyStatsGet) { _, _ -> e2e.stats() }
        // a single node: no peers to replicate with
        li.on(AdminRpc.replicateNow) { _, _ -> AdminReplicateNowResult(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) }
        li.on(AdminRpc.membershipGet) { _, _ ->
            AdminMembershipGetResult(listOf(NodeMembershipRecord(
                nodeId = NodeId(nodePrincipalId.value), signingPublicKey = nodePrincipalId.value,
                encryptionPublicKey = BinaryData.EMPTY, incarnation = 1, state = NodeMembershipState.ALIVE,
                updatedAtSec = startedAtSec, endpoints = emptyList(),
            )))
        }
        li.on(AdminRpc.metricsSnapshotGet) { _, _ ->
            val lanes = liveLanes().toLong()
            AdminMetricsSnapshotResult(
                timeSec = now(),
                authzReplication = AdminAuthzReplicationMetrics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                vaultReplication = AdminVaultReplicationMetrics(0, 0, 0, 0, 0, 0, 0),
                selfStoreReplication = AdminSelfStoreReplicationMetrics(0, 0, 0, 0, 0, 0, 0),
                authorization = synchronized(this) { AdminAuthorizationMetrics(allowed, denied) },
                runtime = AdminRuntimeMetrics(activeSessions = lanes, inMemoryCacheSize = 0, channelCount = 0),
                transport = AdminTransportMetrics(0, 0, emptyMap(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
            )
        }
    }
}
