/*
 * Immutable message holding a login and a realm, encoded with kotlinx.serialization.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is absent.
 */
@Serializable
data class AliasGetRequest(
    val login: String,
    val realm: String
)
