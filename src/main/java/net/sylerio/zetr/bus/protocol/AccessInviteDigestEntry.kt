/*
 * Carries a version alongside two byte fields, codeHash and recordId, each serialized through
 * BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccessInviteDigestEntry(
    @Serializable(with = BinaryDataSerializer::class)
    val codeHash: BinaryData,
    val version: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val recordId: BinaryData,
)
