package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Counters of an admin-requested replication run: authz push/pull, vault blob/alias pull,
 * and self-store head/blob pull and merge.
 *
 * @property authzPeers Number of authz peers.
 * @property authzPushed Number of authz items pushed to peers.
 * @property authzPulled Number of authz items pulled from peers.
 * @property vaultPeers Number of vault peers.
 * @property vaultBlobsPulled Number of vault blobs pulled from peers.
 * @property vaultAliasesPulled Number of vault aliases pulled from peers.
 * @property selfStorePeers Number of self-store peers.
 * @property selfStoreHeadsPulled Number of self-store heads pulled from peers.
 * @property selfStoreBlobsPulled Number of self-store blobs pulled from peers.
 * @property selfStoreHeadsMerged Number of self-store heads merged locally.
 * @property selfStoreBlobsMerged Number of self-store blobs merged locally.
 */
@Serializable
data class AdminReplicateNowResult(
    @Unsigned val authzPeers: Int,
    @Unsigned val authzPushed: Int,
    @Unsigned val authzPulled: Int,
    @Unsigned val vaultPeers: Int,
    @Unsigned val vaultBlobsPulled: Int,
    @Unsigned val vaultAliasesPulled: Int,
    @Unsigned val selfStorePeers: Int,
    @Unsigned val selfStoreHeadsPulled: Int,
    @Unsigned val selfStoreBlobsPulled: Int,
    @Unsigned val selfStoreHeadsMerged: Int,
    @Unsigned val selfStoreBlobsMerged: Int,
)
