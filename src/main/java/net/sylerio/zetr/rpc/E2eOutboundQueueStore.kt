/*
 * Suspending store for outbound blocks. Queued entries can be added, removed by block id (reported
 * as a Boolean) and listed, and quarantined entries are stored and listed separately.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BlockId

interface E2eOutboundQueueStore {
  suspend fun putQueuedOutbound(
      entry: E2eQueuedOutboundBlock,
  )

  suspend fun removeQueuedOutbound(
      blockId: BlockId,
  ): Boolean

  suspend fun listQueuedOutbound(): List<E2eQueuedOutboundBlock>

  suspend fun putQuarantinedOutbound(
      entry: E2eQueuedOutboundBlock,
  )

  suspend fun listQuarantinedOutbound(): List<E2eQueuedOutboundBlock>
}
