/*
 * Serializable result pairing a hasNew flag with a latestSeq value.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class NotificationCheckNewResult(
    val hasNew: Boolean,
    val latestSeq: Long,
)
