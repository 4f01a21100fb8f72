/*
 * Serializable commit acknowledgement naming a BlockId, with an optional WireError that defaults
 * to null.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nCommitAckFrame(
    val blockId: BlockId,
    val error: WireError? = null,
)
