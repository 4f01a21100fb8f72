/*
 * Holds one blob record's owner, slot, sequence, timestamp, previous hash, nonce and ciphertext as
 * a kotlinx-serializable value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Serialization visits properties in declaration order, so reordering them changes the encoded
 * form.
 */
@Serializable
internal data class SelfStoredBlobSignable(
    @Unsigned val version: Int,
    val ownerPrincipalId: PrincipalId,
    val slotId: BinaryData,
    val seq: Long,
    val createdAtMs: Long,
    val prevBlobHash: BinaryData?,
    val nonce: BinaryData,
    val ciphertext: BinaryData,
    val ciphertextHash: BinaryData,
)
