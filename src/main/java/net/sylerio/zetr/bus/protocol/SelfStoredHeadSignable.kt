/*
 * Serializable, versioned record tying an owner principal and slot id to a latest sequence, an
 * optional blob hash, a millisecond timestamp and a state.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class SelfStoredHeadSignable(
    @Unsigned val version: Int,
    val ownerPrincipalId: PrincipalId,
    val slotId: BinaryData,
    val latestSeq: Long,
    val latestBlobHash: BinaryData?,
    val updatedAtMs: Long,
    val state: SelfStoredHeadState,
)
