/*
 * Adapts a node transport lane to the vault transport interface, passing each send and receive
 * straight through to the lane without buffering or translation.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane

internal class VaultLaneTransportIo(
    private val lane: NodeTransportLane
) : VaultTransportIo {
    override suspend fun send(msgType: MessageType, payload: BinaryData) {
        lane.send(msgType, payload)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> = lane.receive()
}
