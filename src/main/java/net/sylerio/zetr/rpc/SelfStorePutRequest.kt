package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead

/** Conditional self-store put request. */
@Serializable
data class SelfStorePutRequest(
    /** Expected current head hash, or null. */
    @Serializable(with = BinaryDataSerializer::class)
    val expectedHeadHash: BinaryData? = null,
    /** Blob to store. */
    val newBlob: SelfStoredBlob,
    /** Head to store. */
    val newHead: SelfStoredHead,
    /** Blob hashes to prune. */
    val pruneBlobHashes: List<@Serializable(with = BinaryDataSerializer::class) BinaryData> = emptyList(),
)
