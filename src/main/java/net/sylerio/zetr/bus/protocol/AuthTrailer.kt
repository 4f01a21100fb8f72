/*
 * Serializable scheme id, signer id and signature; both binary fields encode through
 * BinaryDataSerializer, and keyId may be absent from input.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthTrailer(
    val schemeId: String,
    @Serializable(with = BinaryDataSerializer::class)
    val signerId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val signature: BinaryData,
    val keyId: String? = null,
)
