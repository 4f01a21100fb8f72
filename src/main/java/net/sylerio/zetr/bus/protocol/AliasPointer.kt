/*
 * Holds one alias record as a serializable value: a normalized alias and realm tied to an owner
 * principal, with hints, envelope, hash, verifier, update time and owner signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Only version has a default, 1, and it carries the bipack Unsigned marker.
 */
@Serializable
data class AliasPointer(
    @Unsigned val version: Int = 1,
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
    val ownerSignature: BinaryData,
)
