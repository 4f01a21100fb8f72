/*
 * Send and receive contract that prekey code uses, implemented by the lane and session adapters.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType

internal interface E2ePrekeyTransportIo {
    suspend fun send(msgType: MessageType, payload: BinaryData)
    suspend fun receive(): Pair<MessageType, BinaryData>
}
