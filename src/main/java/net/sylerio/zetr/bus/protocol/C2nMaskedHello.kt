/*
 * Serializable hello carrying a mask nonce and a masked payload, each encoded through
 * BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class C2nMaskedHello(
    @Serializable(with = BinaryDataSerializer::class) val maskNonce: BinaryData,
    @Serializable(with = BinaryDataSerializer::class) val maskedPayload: BinaryData,
)
