/*
 * Collects delivered inbound blocks from a flow and persists each one through the sync service.
 * When persistence accepts a block, its id is committed on the client session and the onAccepted
 * callback runs. A failed commit is only traced, so onAccepted still runs after it.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

internal class IncomingBlockCollector(
    private val service: MessengerSyncService,
    private val onAccepted: suspend (DeliveredClientBlock) -> Unit,
) : FlowCollector<DeliveredClientBlock> {
    override suspend fun emit(value: DeliveredClientBlock) {
        try {
            // A false result means the block was not accepted: it is traced as ignored and is
            // neither committed nor passed to onAccepted.
            if (service.persistInboundDelivery(value)) {
                runCatching {
                    service.context.clientSession.commit(value.blockId)
                }.onFailure { error ->
                    service.trace("inbound commit-failed block=${value.blockId.toHex().take(8)} error=${error.message}")
                }
                service.trace("inbound accepted block=${value.blockId.toHex().take(8)}")
                onAccepted(value)
            } else {
                service.trace("inbound ignored block=${value.blockId.toHex().take(8)}")
            }
        } catch (t: Throwable) {
            // Any failure, including from onAccepted, is logged and swallowed rather than thrown
            // out of emit; a cancellation of the collecting coroutine is rethrown.
            currentCoroutineContext().ensureActive()
            service.trace("inbound persist-failed block=${value.blockId.toHex().take(8)} error=${t.message}")
        }
    }
}
