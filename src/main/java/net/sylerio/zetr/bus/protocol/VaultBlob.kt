package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Encrypted vault payload.
 */
@Serializable
data class VaultBlob(
    @Unsigned
    val version: Int = 1,
    val vaultId: BinaryData,
    val ownerPrincipalId: PrincipalId,
    val seq: Long,
    val createdAtMs: Long,
    val prevBlobHash: BinaryData? = null,
    val kdfProfileId: VaultKdfProfileId,
    val ciphertext: BinaryData,
    val ciphertextHash: BinaryData,
    val ownerSignature: BinaryData,
)
