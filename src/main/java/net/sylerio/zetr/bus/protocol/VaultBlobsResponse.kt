/*
 * Serializable reply holding a list of binary records, each one encoded through
 * BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultBlobsResponse(
    val records: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>,
)
