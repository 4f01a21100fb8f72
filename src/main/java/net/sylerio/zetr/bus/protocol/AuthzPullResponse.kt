/*
 * Serializable message body wrapping a list of BinaryData records.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzPullResponse(
    val records: List<BinaryData>,
)
