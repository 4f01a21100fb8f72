/*
 * Serializable request carrying a block id, its payload, the recipient ids and a ttlMs value.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Every binary field, including each list element, is encoded through BinaryDataSerializer.
 */
@Serializable
data class PullBlockUploadRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val blockId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
    val recipientIds: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>,
    val ttlMs: Long,
)
