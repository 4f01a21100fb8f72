/*
 * Declares the admin commands as fixed values in one object. Each value is a Command built from a
 * dotted name under the admin prefix, a String serializer, its request type's serializer and its
 * result type's serializer. Callers take a value from AdminRpc instead of spelling these out, so
 * each name stays bound to its request and result types in one place.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

import net.sylerio.zetr.bus.protocol.SelfStoreServiceStats
import net.sylerio.zetr.bus.protocol.VaultServiceStats

object AdminRpc {
    /**
     * The two stats commands reply with types from the bus protocol package rather than this
     * package's own result types, so their serialized shape is set there.
     */
    val vaultStatsGet = Command(
        "admin.vault.stats.get",
        String.serializer(),
        AdminVaultStatsGetRequest.serializer(),
        VaultServiceStats.serializer(),
    )
    val selfStoreStatsGet = Command(
        "admin.selfstore.stats.get",
        String.serializer(),
        AdminSelfStoreStatsGetRequest.serializer(),
        SelfStoreServiceStats.serializer(),
    )
    val replicateNow = Command(
        "admin.replicate.now",
        String.serializer(),
        AdminReplicateNowRequest.serializer(),
        AdminReplicateNowResult.serializer(),
    )
    val metricsSnapshotGet = Command(
        "admin.metrics.snapshot.get",
        String.serializer(),
        AdminMetricsSnapshotGetRequest.serializer(),
        AdminMetricsSnapshotResult.serializer(),
    )
    val membershipGet = Command(
        "admin.membership.get",
        String.serializer(),
        AdminMembershipGetRequest.serializer(),
        AdminMembershipGetResult.serializer(),
    )
    /**
     * E2ePrekeyStatsResult lacks the Admin prefix that this package's other request and result
     * types here carry, though its request type AdminE2ePrekeyStatsGetRequest has it.
     */
    val e2ePrekeyStatsGet = Command(
        "admin.e2e.prekey.stats.get",
        String.serializer(),
        AdminE2ePrekeyStatsGetRequest.serializer(),
        E2ePrekeyStatsResult.serializer(),
    )
    val accessGet = Command(
        "admin.access.get",
        String.serializer(),
        AdminAccessGetRequest.serializer(),
        AdminAccessGetResult.serializer(),
    )
    /**
     * setTier, ban, unban and invite.redeem all reply with AdminAccessMutationResult, so changing
     * that type changes the reply of all four commands at once.
     */
    val accessSetTier = Command(
        "admin.access.setTier",
        String.serializer(),
        AdminAccessSetTierRequest.serializer(),
        AdminAccessMutationResult.serializer(),
    )
    val accessBan = Command(
        "admin.access.ban",
        String.serializer(),
        AdminAccessBanRequest.serializer(),
        AdminAccessMutationResult.serializer(),
    )
    val accessUnban = Command(
        "admin.access.unban",
        String.serializer(),
        AdminAccessUnbanRequest.serializer(),
        AdminAccessMutationResult.serializer(),
    )
    val accessHistoryGet = Command(
        "admin.access.history.get",
        String.serializer(),
        AdminAccessHistoryGetRequest.serializer(),
        AdminAccessHistoryGetResult.serializer(),
    )
    val accessInviteCreate = Command(
        "admin.access.invite.create",
        String.serializer(),
        AdminAccessInviteCreateRequest.serializer(),
        AdminAccessInviteCreateResult.serializer(),
    )
    /**
     * Redeem replies with the shared mutation result, while create, list and revoke each have an
     * invite result type of their own.
     */
    val accessInviteRedeem = Command(
        "admin.access.invite.redeem",
        String.serializer(),
        AdminAccessInviteRedeemRequest.serializer(),
        AdminAccessMutationResult.serializer(),
    )
    val accessInviteList = Command(
        "admin.access.invite.list",
        String.serializer(),
        AdminAccessInviteListRequest.serializer(),
        AdminAccessInviteListResult.serializer(),
    )
    val accessInviteRevoke = Command(
        "admin.access.invite.revoke",
        String.serializer(),
        AdminAccessInviteRevokeRequest.serializer(),
        AdminAccessInviteRevokeResult.serializer(),
    )
}
