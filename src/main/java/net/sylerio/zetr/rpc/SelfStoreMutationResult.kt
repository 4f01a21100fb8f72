package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason

/**
 * Generic result for storage mutations.
 */
@Serializable
data class SelfStoreMutationResult(
    val accepted: Boolean,
    val reason: SelfStoreMutationFailureReason? = null,
    @Serializable(with = BinaryDataSerializer::class)
    val activeHeadHash: BinaryData? = null,
    @Serializable(with = BinaryDataSerializer::class)
    val activeBlobHash: BinaryData? = null,
    val storedBytesUsed: Long? = null,
    val storedBytesLimit: Long? = null,
)
