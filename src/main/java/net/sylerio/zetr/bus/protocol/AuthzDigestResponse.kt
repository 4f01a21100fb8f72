/*
 * Serializable digest reply holding a required list of AuthzDigestEntry values.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzDigestResponse(
    val entries: List<AuthzDigestEntry>
)
