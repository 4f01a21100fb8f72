/*
 * Wire form of a directory snapshot, where each list holds encoded entries rather than typed
 * records.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * If claim lists are absent from the input, they decode as empty.
 */
@Serializable
data class E2ePrekeySnapshotResponse(
    val bundles: List<BinaryData>,
    val tombstones: List<BinaryData>,
    val claims: List<BinaryData> = emptyList(),
    val claimStates: List<BinaryData> = emptyList(),
)
