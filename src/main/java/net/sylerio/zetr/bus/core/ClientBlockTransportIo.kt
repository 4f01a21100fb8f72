package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType

/**
 * Internal transport boundary for client block-sync services.
 *
 * Adapters wrap transport lanes and sessions behind this interface.
 */
internal interface ClientBlockTransportIo {
    suspend fun send(msgType: MessageType, payload: BinaryData)

    /**
     * Returns the message type with its payload, so callers can check the type before decoding.
     */
    suspend fun receive(): Pair<MessageType, BinaryData>
}
