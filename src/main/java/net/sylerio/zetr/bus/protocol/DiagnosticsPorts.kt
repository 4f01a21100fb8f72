package net.sylerio.zetr.bus.protocol

/**
 * Diagnostics rpc port.
 */
object DiagnosticsPorts {
    /**
     * Both peers must agree on this value to reach the diagnostics rpc.
     */
    val DIAGNOSTICS_RPC: UShort = 0xA82Bu
}
