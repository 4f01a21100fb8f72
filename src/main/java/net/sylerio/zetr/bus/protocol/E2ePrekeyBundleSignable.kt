/*
 * Holds a prekey bundle's fields as one serializable value: owner, optional routing principal,
 * signed prekey id and key, and timestamps.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Properties serialize in declaration order, so reordering fields changes the encoded bytes.
 */
@Serializable
internal data class E2ePrekeyBundleSignable(
    @Unsigned val version: Int,
    val ownerPrincipalId: PrincipalId,
    val routingPrincipalId: PrincipalId?,
    val signedPrekeyId: BinaryData,
    val signedPrekeyPublic: BinaryData,
    val updatedAtMs: Long,
    val expiresAtMs: Long?,
)
