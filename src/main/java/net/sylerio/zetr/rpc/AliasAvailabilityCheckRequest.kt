package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * Check of whether [login] is available in [realm].
 */
@Serializable
data class AliasAvailabilityCheckRequest(
    val login: String,
    val realm: String,
)
