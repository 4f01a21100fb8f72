/*
 * Contract for a client bus session: its client id, an observable connection state, a flow of
 * delivered blocks, publishing, committing a block by id, and close.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ClientSession {
    val clientId: ClientId

    val connectionState: StateFlow<ConnectionState>

    val incoming: Flow<DeliveredClientBlock>

    suspend fun publish(block: ClientBlock): BlockId

    suspend fun commit(blockId: BlockId)

    suspend fun close()
}
