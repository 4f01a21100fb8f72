package net.sylerio.zetr.bus.protocol

/**
 * Reserved ports for Bus administration.
 */
object AdminPorts {
    /** Port for Bus administrative RPCs. */
    val ADMIN_RPC: UShort = 43044u
}
