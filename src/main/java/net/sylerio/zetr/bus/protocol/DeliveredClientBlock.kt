/*
 * Serializable pairing of a client block with its delivered id.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeliveredClientBlock(
    val blockId: BlockId,
    val block: ClientBlock
) {
    /**
     * False when the wrapper id differs from the block's own id.
     */
    fun hasValidBlockId(): Boolean = blockId == block.blockId
}
