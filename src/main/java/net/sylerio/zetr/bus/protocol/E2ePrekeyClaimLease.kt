/*
 * Serializable record of a claim on one owner's prekey, with claim and expiry times in
 * milliseconds.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Version defaults to 1 when the caller omits it.
 */
@Serializable
data class E2ePrekeyClaimLease(
    @Unsigned val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val prekeyId: BinaryData,
    val claimId: BinaryData,
    val claimedAtMs: Long,
    val expiresAtMs: Long,
)
