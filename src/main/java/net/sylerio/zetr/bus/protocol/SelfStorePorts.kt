/*
 * Holds the bus port used for self-store RPC traffic.
 */
package net.sylerio.zetr.bus.protocol

object SelfStorePorts {
    val SELF_STORE_RPC: Port = 0xA828u
}
