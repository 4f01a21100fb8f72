/*
 * Suspending gateway contract covering a prekey's lifecycle, from publishing and listing bundles
 * through claiming and releasing claims to consuming a prekey.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId

interface E2ePrekeyGateway {
    suspend fun putPrekeyBundle(bundle: E2ePrekeyBundle): E2ePrekeyPutResult
    suspend fun getPrekeyBundles(ownerPrincipalId: PrincipalId, includeExpired: Boolean = false): List<E2ePrekeyBundle>
    /**
     * By default this asks for one claim over unexpired bundles, and a null claimTtlMs sets no
     * claim lifetime from this side.
     */
    suspend fun claimPrekeys(
        ownerPrincipalId: PrincipalId,
        includeExpired: Boolean = false,
        maxClaims: Int = 1,
        claimTtlMs: Long? = null,
    ): E2ePrekeyClaimResult
    suspend fun releasePrekeyClaim(ownerPrincipalId: PrincipalId, claimId: BinaryData): E2ePrekeyReleaseClaimResult
    /**
     * Because claimId defaults to null, a prekey can be consumed without naming a claim.
     */
    suspend fun consumePrekey(prekeyId: BinaryData, claimId: BinaryData? = null): E2ePrekeyConsumeResult
}
