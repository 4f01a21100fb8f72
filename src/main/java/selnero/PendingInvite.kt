/*
 * Holds a serializable record that pairs a local name and server code with creation and expiry
 * timestamps.
 */
package selnero

import kotlinx.serialization.Serializable

@Serializable
data class PendingInvite(
    val localName: String,
    val serverCode: String,
    val createdAtMs: Long,
    val expiresAtMs: Long,
)
