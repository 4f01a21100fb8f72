/*
 * Serializable record for one owner's slot head: latest sequence, optional blob hash, update time,
 * state and owner signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Version defaults to 1, blob hash to null and state to ACTIVE; every other field must be given.
 */
@Serializable
data class SelfStoredHead(
    @Unsigned
    val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val slotId: BinaryData,
    val latestSeq: Long,
    val latestBlobHash: BinaryData? = null,
    val updatedAtMs: Long,
    val state: SelfStoredHeadState = SelfStoredHeadState.ACTIVE,
    val ownerSignature: BinaryData
)
