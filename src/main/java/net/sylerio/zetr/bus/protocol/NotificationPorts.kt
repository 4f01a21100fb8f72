package net.sylerio.zetr.bus.protocol

/**
 * Port used for notification RPC traffic.
 */
object NotificationPorts {
    /**
     * A UShort literal because ports are unsigned 16-bit; 43050 fits under 65535.
     */
    val NOTIFICATION_RPC: UShort = 43050u
}
