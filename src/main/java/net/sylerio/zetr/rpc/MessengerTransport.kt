/*
 * Port checks for messenger blocks: port 411, port 410 sent from 411, or port 65534.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

/**
 * The delivered form checks its inner block the same way.
 */
fun DeliveredClientBlock.isMessengerProtectedTransportBlock(): Boolean = block.isMessengerProtectedTransportBlock()

fun ClientBlock.isMessengerProtectedTransportBlock(): Boolean {
    return port == 411.toUShort() ||
        (port == 410.toUShort() && fromPort == 411.toUShort()) ||
        port == 65534.toUShort()
}
