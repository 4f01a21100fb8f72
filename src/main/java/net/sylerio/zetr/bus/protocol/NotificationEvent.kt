/*
 * Serializable closed set of notification messages: a Ping with sequence and count, or a Read
 * marker.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
sealed class NotificationEvent {
    @Serializable
    data class Ping(
        val seq: Long,
        val count: Int,
    ) : NotificationEvent()

    @Serializable
    data class Read(
        val readUpTo: Long,
    ) : NotificationEvent()
}
