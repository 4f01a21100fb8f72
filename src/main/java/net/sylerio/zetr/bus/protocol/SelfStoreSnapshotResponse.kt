package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Export payload with the stored heads and blobs as binary containers.
 */
@Serializable
data class SelfStoreSnapshotResponse(
    val heads: List<BinaryData>,
    val blobs: List<BinaryData>,
)
