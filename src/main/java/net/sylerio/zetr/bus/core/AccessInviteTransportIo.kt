/*
 * Suspending message channel of typed binary payloads, implemented over both transport lanes and
 * transport sessions.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType

internal interface AccessInviteTransportIo {
    suspend fun send(msgType: MessageType, payload: BinaryData)
    suspend fun receive(): Pair<MessageType, BinaryData>
}
