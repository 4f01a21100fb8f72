/*
 * Transport contract: observable connection state, plus suspending send and receive of a message
 * with its binary payload.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.StateFlow

interface BaseProtocol {
    val connectionState: StateFlow<ConnectionState>
    suspend fun send(message: BusMessage, payload: BinaryData)
    suspend fun receive(): Pair<BusMessage, BinaryData>
}
