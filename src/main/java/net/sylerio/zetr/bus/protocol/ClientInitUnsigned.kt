/*
 * Serializable record of an initiator and a responder node id, a client DH public value, nonceA
 * and a profile version encoded as unsigned.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class ClientInitUnsigned(
    @Unsigned val profileVersion: Int,
    val initiatorNodeId: NodeId,
    val responderNodeId: NodeId,
    val clientDhPublic: BinaryData,
    val nonceA: BinaryData,
)
