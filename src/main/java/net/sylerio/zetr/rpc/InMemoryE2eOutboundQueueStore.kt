/*
 * Keeps queued and quarantined outbound blocks in two in-memory maps keyed by block id, with one
 * coroutine mutex serializing every read and write.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BlockId

class InMemoryE2eOutboundQueueStore : E2eOutboundQueueStore {
    private val lock = Mutex()
    private val byId = mutableMapOf<BlockId, E2eQueuedOutboundBlock>()
    private val quarantinedById = mutableMapOf<BlockId, E2eQueuedOutboundBlock>()

    /**
     * Returns a snapshot sorted oldest first by enqueue time; equal times keep insertion order.
     */
    override suspend fun listQueuedOutbound(): List<E2eQueuedOutboundBlock> = lock.withLock {
        byId.values.sortedBy { it.enqueuedAtMs }
    }

    override suspend fun putQueuedOutbound(entry: E2eQueuedOutboundBlock) {
        lock.withLock {
            // A repeated block id replaces the earlier entry, so each id appears once.
            byId[entry.blockId] = entry
        }
    }

    override suspend fun removeQueuedOutbound(blockId: BlockId): Boolean = lock.withLock {
        byId.remove(blockId) != null
    }

    override suspend fun listQuarantinedOutbound(): List<E2eQueuedOutboundBlock> = lock.withLock {
        quarantinedById.values.sortedBy { it.enqueuedAtMs }
    }

    /**
     * Quarantining does not remove the block from the queued map.
     */
    override suspend fun putQuarantinedOutbound(entry: E2eQueuedOutboundBlock) {
        lock.withLock {
            quarantinedById[entry.blockId] = entry
        }
    }
}
