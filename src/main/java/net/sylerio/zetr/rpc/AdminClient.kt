/*
 * Wraps one RpcClient bound to a single remote principal and port, which defaults to the admin RPC
 * port, so callers can make typed admin calls. Every suspend method pairs a fixed AdminRpc entry
 * with a request value and returns what rpc.exec yields for that pair. Queries without arguments
 * send shared data-object requests, while access calls wrap the raw BinaryData id in PrincipalId
 * first. The rpc field is the class's only state and is built once from the constructor arguments.
 * close releases it by delegating.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.AdminPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreServiceStats
import net.sylerio.zetr.bus.protocol.VaultServiceStats

/**
 * remoteId arrives as raw bytes and is wrapped in PrincipalId only when rpc is built. Omitting
 * config uses a freshly constructed RpcClientConfig, so its default values apply.
 */
class AdminClient(
    clientSession: ClientSession,
    remoteId: BinaryData,
    remotePort: UShort = AdminPorts.ADMIN_RPC,
    config: RpcClientConfig = RpcClientConfig(),
    signingKey: SigningSecretKey? = null,
) {
    /**
     * Timeout and busy-retry settings come from config. A null signingKey is passed through as is.
     */
    private val rpc = RpcClient(
        clientSession = clientSession,
        remoteId = PrincipalId(remoteId),
        remotePort = remotePort,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
        signingKey = signingKey,
    )

    /**
     * The request is a field-less singleton, so the AdminRpc entry alone selects the operation,
     * and the same object is sent on each call.
     */
    suspend fun getVaultStats(): VaultServiceStats =
        rpc.exec(AdminRpc.vaultStatsGet, AdminVaultStatsGetRequest)

    suspend fun getSelfStoreStats(): SelfStoreServiceStats =
        rpc.exec(AdminRpc.selfStoreStatsGet, AdminSelfStoreStatsGetRequest)

    suspend fun replicateNow(): AdminReplicateNowResult =
        rpc.exec(AdminRpc.replicateNow, AdminReplicateNowRequest)

    suspend fun getMetricsSnapshot(): AdminMetricsSnapshotResult =
        rpc.exec(AdminRpc.metricsSnapshotGet, AdminMetricsSnapshotGetRequest)

    suspend fun getMembership(): AdminMembershipGetResult =
        rpc.exec(AdminRpc.membershipGet, AdminMembershipGetRequest)

    suspend fun getE2ePrekeyStats(): E2ePrekeyStatsResult =
        rpc.exec(AdminRpc.e2ePrekeyStatsGet, AdminE2ePrekeyStatsGetRequest)

    /**
     * The caller's bytes are wrapped in PrincipalId here, as in every per-principal call below, so
     * callers never build one themselves.
     */
    suspend fun getAccess(principalId: BinaryData): AdminAccessGetResult =
        rpc.exec(AdminRpc.accessGet, AdminAccessGetRequest(PrincipalId(principalId)))

    /**
     * The wrapped principal and the new tier go in one request. The result type is shared with
     * ban, unban and redeemInvite.
     */
    suspend fun setAccessTier(
        principalId: BinaryData,
        tier: RightsTier,
    ): AdminAccessMutationResult =
        rpc.exec(AdminRpc.accessSetTier, AdminAccessSetTierRequest(principalId = PrincipalId(principalId), tier = tier))

    suspend fun ban(principalId: BinaryData): AdminAccessMutationResult =
        rpc.exec(AdminRpc.accessBan, AdminAccessBanRequest(PrincipalId(principalId)))

    suspend fun unban(principalId: BinaryData): AdminAccessMutationResult =
        rpc.exec(AdminRpc.accessUnban, AdminAccessUnbanRequest(PrincipalId(principalId)))

    suspend fun getAccessHistory(principalId: BinaryData): AdminAccessHistoryGetResult =
        rpc.exec(AdminRpc.accessHistoryGet, AdminAccessHistoryGetRequest(PrincipalId(principalId)))

    /**
     * payload may be null and usage defaults to ONE_TIME. expiresAtSec is forwarded unchanged,
     * with no check here against the current time.
     */
    suspend fun createInvite(
        tier: RightsTier,
        expiresAtSec: Long,
        payload: BinaryData? = null,
        usage: AdminAccessInviteUsage = AdminAccessInviteUsage.ONE_TIME,
    ): AdminAccessInviteCreateResult =
        rpc.exec(
            AdminRpc.accessInviteCreate,
            AdminAccessInviteCreateRequest(
                tier = tier,
                expiresAtSec = expiresAtSec,
                payload = payload,
                usage = usage,
            ),
        )

    suspend fun redeemInvite(code: String): AdminAccessMutationResult =
        rpc.exec(AdminRpc.accessInviteRedeem, AdminAccessInviteRedeemRequest(code))

    suspend fun listInvites(includeInactive: Boolean = false): AdminAccessInviteListResult =
        rpc.exec(AdminRpc.accessInviteList, AdminAccessInviteListRequest(includeInactive))

    /**
     * Both identifiers are optional and forwarded as given. Nothing here requires either one to be
     * set or forbids setting both.
     */
    suspend fun revokeInvite(code: String? = null, codeFingerprint: String? = null): AdminAccessInviteRevokeResult =
        rpc.exec(
            AdminRpc.accessInviteRevoke,
            AdminAccessInviteRevokeRequest(code = code, codeFingerprint = codeFingerprint),
        )

    /**
     * Suspends while the wrapped RpcClient closes, since this class holds no other resources.
     */
    suspend fun close() {
        rpc.close()
    }
}
