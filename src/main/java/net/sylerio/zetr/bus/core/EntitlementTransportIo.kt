/*
 * Internal message-level transport that sends a typed binary payload and receives the next type
 * and payload pair.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType

internal interface EntitlementTransportIo {
    suspend fun send(msgType: MessageType, payload: BinaryData)
    suspend fun receive(): Pair<MessageType, BinaryData>
}
