/*
 * Serializable request body wrapping a list of BinaryData records to push.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzPushRequest(
    val records: List<BinaryData>,
)
