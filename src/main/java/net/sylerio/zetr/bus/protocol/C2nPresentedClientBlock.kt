/*
 * Pairs a block with a separate blockId; hasValidBlockId reports whether the two ids agree.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nPresentedClientBlock internal constructor(
    val blockId: BlockId,
    val block: ClientBlock,
) {
    fun hasValidBlockId(): Boolean = blockId == block.blockId
}
