/*
 * Serializable record tying a consumer and a binary endpoint ID to a cursor vector.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * endpointId is encoded through BinaryDataSerializer, named on the field itself.
 */
@Serializable
data class ReplicatedFanoutCursor(
    val consumerId: ConsumerId,
    @Serializable(with = BinaryDataSerializer::class)
    val endpointId: BinaryData,
    val cursor: CursorVector,
)
