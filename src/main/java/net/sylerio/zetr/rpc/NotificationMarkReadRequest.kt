/*
 * Serializable request body carrying the sequence number that markRead sends.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class NotificationMarkReadRequest(val upToSeq: Long)
