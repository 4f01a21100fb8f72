/*
 * Holds one alias pointer record as a serializable value: normalized alias, realm, owner, hints,
 * pointer envelope, hash, verifier and update time.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * As a data class, equality covers every constructor field, so any changed field makes a different
 * value.
 */
@Serializable
internal data class AliasPointerSignable(
    @Unsigned val version: Int,
    val aliasNorm: String,
    val realm: String,
    val aliasKey: BinaryData,
    val ownerPrincipalId: PrincipalId,
    val vaultIdHint: BinaryData,
    val latestSeqHint: Long,
    val pointerEnvelope: BinaryData,
    val pointerHash: BinaryData,
    val accessProofVerifier: BinaryData,
    val updatedAtMs: Long,
)
