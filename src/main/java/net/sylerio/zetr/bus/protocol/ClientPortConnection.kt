/*
 * Contract for one opened port: its number, a flow of incoming blocks, publishing that yields a
 * BlockId, and close.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow

interface ClientPortConnection {
    val port: UShort

    val incoming: Flow<PortIncomingBlock>

    suspend fun publish(block: ClientBlock): BlockId

    suspend fun close()
}
