/*
 * Serializable frame whose only field is a blockId of type BlockId.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nCommitFrame(
    val blockId: BlockId,
)
