package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Current local service statistics.
 */
@Serializable
data class SelfStoreServiceStats(
    @Unsigned
    val ownerCount: Int,
    @Unsigned
    val slotCount: Int,
    @Unsigned
    val activeHeadCount: Int,
    @Unsigned
    val tombstoneHeadCount: Int,
    @Unsigned
    val blobCount: Int,
    val totalStoredBytes: Long,
)
