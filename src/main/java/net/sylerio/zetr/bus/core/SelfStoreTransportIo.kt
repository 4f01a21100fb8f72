/*
 * Suspending transport contract: send one typed binary message, or receive the next as a
 * type-payload pair.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType

internal interface SelfStoreTransportIo {
    suspend fun send(msgType: MessageType, payload: BinaryData)
    suspend fun receive(): Pair<MessageType, BinaryData>
}
