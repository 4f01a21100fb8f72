/*
 * Serializable request payload holding a single lastSeenSeq value.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class NotificationCheckNewRequest(
    val lastSeenSeq: Long,
)
