/*
 * Serializable response that holds a list of binary records returned by a pull.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccessInvitePullResponse(
    val records: List<BinaryData>
)
