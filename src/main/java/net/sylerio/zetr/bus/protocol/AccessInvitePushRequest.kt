/*
 * Serializable request that carries a list of binary records to push.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccessInvitePushRequest(
    val records: List<BinaryData>
)
