/*
 * Carries storage usage figures: bytes used, an optional byte limit, and counts of slots, heads
 * and blobs.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Only storedBytesUsed must be given; the limit defaults to null and each count to zero.
 */
@Serializable
data class SelfStoreUsageGetResult(
    val storedBytesUsed: Long,
    val storedBytesLimit: Long? = null,
    @Unsigned val slotCount: Int = 0,
    @Unsigned val activeHeadCount: Int = 0,
    @Unsigned val tombstoneHeadCount: Int = 0,
    @Unsigned val blobCount: Int = 0,
)
