/*
 * Send and receive contract that diagnostics code uses, implemented here by the lane and session
 * adapters.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType

internal interface DiagnosticsTransportIo {
    suspend fun send(msgType: MessageType, payload: BinaryData)
    suspend fun receive(): Pair<MessageType, BinaryData>
}
