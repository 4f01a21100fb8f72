/*
 * Three outbound priority levels, declared from HIGH down to LOW.
 */
package net.sylerio.zetr.bus.protocol

internal enum class OutboundPriority {
    HIGH,
    NORMAL,
    LOW
}
