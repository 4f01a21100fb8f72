/*
 * Pairs a bus message with its raw payload bytes, which are serialized through
 * BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NodeTransportProtocolEnvelope(
    val message: BusMessage,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
)
