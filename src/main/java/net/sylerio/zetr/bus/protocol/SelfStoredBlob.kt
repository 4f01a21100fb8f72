/*
 * Declares a serializable record for one encrypted blob in an owner's slot, holding its sequence
 * number, creation time, nonce, ciphertext and ciphertext hash, owner signature and an optional
 * previous-blob hash.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Byte fields use BinaryDataSerializer; version defaults to 1 and prevBlobHash to null, so callers
 * may omit both.
 */
@Serializable
data class SelfStoredBlob(
    @Unsigned
    val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class)
    val slotId: BinaryData,
    val seq: Long,
    val createdAtMs: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val prevBlobHash: BinaryData? = null,
    @Serializable(with = BinaryDataSerializer::class)
    val nonce: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val ciphertext: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val ciphertextHash: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val ownerSignature: BinaryData,
)
