/*
 * Serializable record pairing a key id with a shared key as binary data, plus a creation timestamp
 * and an optional inbound retention timestamp.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class E2eSessionSharedKey(
    @Serializable(with = BinaryDataSerializer::class)
    val keyId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val sharedKey: BinaryData,
    val generatedAtSec: Long,
    val inboundRetainUntilSec: Long? = null,
)
