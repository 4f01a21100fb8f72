/*
 * Serializable request for prekey claims on one owner principal; callers can include expired
 * bundles or ask for more claims.
 */
package net.sylerio.zetr.rpc

import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.PrincipalId
import kotlinx.serialization.Serializable

/**
 * The defaults ask for one unexpired claim and leave the claim lifetime unset as null.
 */
@Deprecated("E2E V2 uses durable receiving-key epochs; claims are advisory and not required for messaging.")
@Serializable
data class E2ePrekeyClaimRequest(
    val ownerPrincipalId: PrincipalId,
    val includeExpired: Boolean = false,
    @Unsigned
    val maxClaims: Int = 1,
    val claimTtlMs: Long? = null,
)
