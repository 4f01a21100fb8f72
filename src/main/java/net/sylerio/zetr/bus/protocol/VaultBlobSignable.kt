/*
 * Serializable record of a vault blob: ciphertext with its hash, owner, sequence number, creation
 * time, KDF profile, and a nullable hash of the previous blob.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultBlobSignable(
    @Unsigned val version: Int,
    val vaultId: BinaryData,
    val ownerPrincipalId: PrincipalId,
    val seq: Long,
    val createdAtMs: Long,
    val prevBlobHash: BinaryData?,
    val kdfProfileId: VaultKdfProfileId,
    val ciphertext: BinaryData,
    val ciphertextHash: BinaryData,
)
