/*
 * Holds an owner's signed prekey identifier and public key, its timestamps and an owner signature
 * as one serializable record.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Only version, routingPrincipalId and expiresAtMs have defaults; every other field must be
 * supplied.
 */
@Serializable
data class E2ePrekeyBundle(
    @Unsigned val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val routingPrincipalId: PrincipalId? = null,
    val signedPrekeyId: BinaryData,
    val signedPrekeyPublic: BinaryData,
    val updatedAtMs: Long,
    val expiresAtMs: Long? = null,
    val ownerSignature: BinaryData,
)
