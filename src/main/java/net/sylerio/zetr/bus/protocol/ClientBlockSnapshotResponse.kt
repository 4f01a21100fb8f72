/*
 * Holds the replicated channels, stored blocks, shared cursors and fanout cursors together as one
 * serializable snapshot value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ClientBlockSnapshotResponse(
    val channels: List<ReplicatedManagedChannel>,
    val blocks: List<ReplicatedStoredBlock>,
    val sharedCursors: List<ReplicatedSharedCursor>,
    val fanoutCursors: List<ReplicatedFanoutCursor>,
)
