/*
 * Serializable invite pairing a payload with an optional server code, null when absent.
 */
package selnero

import kotlinx.serialization.Serializable

@Serializable
data class ContactInvite(
    val payload: InvitePayload,
    val serverCode: String? = null,
)
