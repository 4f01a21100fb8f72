package net.sylerio.zetr.bus.protocol

/**
 * Service ports for E2E protocol messages.
 */
object E2ePorts {
    /** RPC port for E2E requests. */
    val E2E_RPC: UShort = 0xA826u
}
