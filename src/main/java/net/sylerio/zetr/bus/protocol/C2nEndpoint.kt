/*
 * Serializable pairing of a transport profile id with an address string.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nEndpoint(
    val transportProfileId: String,
    val address: String,
)
