package net.sylerio.zetr.bus.protocol

/**
 * Groups self-store heads and blobs into two independent lists.
 */
data class SelfStoreDirectorySnapshot(
    val heads: List<SelfStoredHead>,
    val blobs: List<SelfStoredBlob>,
)
