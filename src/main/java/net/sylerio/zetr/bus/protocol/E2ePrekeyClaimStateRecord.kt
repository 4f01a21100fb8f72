/*
 * Serializable record of one prekey claim's status for an owner principal, with its update time
 * and an optional expiry.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class E2ePrekeyClaimStateRecord(
    @Unsigned val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val prekeyId: BinaryData,
    val claimId: BinaryData,
    val status: E2ePrekeyClaimStatus,
    val updatedAtMs: Long,
    val expiresAtMs: Long? = null,
)
