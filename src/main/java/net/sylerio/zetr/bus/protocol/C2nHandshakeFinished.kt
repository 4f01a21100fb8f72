/*
 * Serializable payload carrying the handshake transcript hash, encoded by BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nHandshakeFinished(
    @Serializable(with = BinaryDataSerializer::class)
    val transcriptHash: BinaryData,
)
