/*
 * Pairs a ClientBlock with its enqueue time, retry count and last failure details; the failure
 * fields stay null until set.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock

data class E2eQueuedOutboundBlock(
    val block: ClientBlock,
    val enqueuedAtMs: Long,
    val retryCount: Int = 0,
    val lastFailureAtMs: Long? = null,
    val lastFailureReason: String? = null,
) {
    /**
     * Read from block on each access, so it always matches the wrapped block, even after copy().
     */
    val blockId: BlockId
        get() = block.blockId
}
