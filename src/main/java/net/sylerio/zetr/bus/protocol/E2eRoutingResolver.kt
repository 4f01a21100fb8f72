/*
 * Adds outbound route lookup for an owner to key resolution, with at most maxRoutes routes by
 * default.
 */
package net.sylerio.zetr.bus.protocol

interface E2eRoutingResolver : E2eAdvancedKeyResolver {
    suspend fun resolveRoutesForOwner(
        owner: PrincipalId,
        maxRoutes: Int = 8,
    ): List<E2eOutboundRoute>

    /**
     * The default body does nothing, so an implementer needs to override it only if it tracks
     * claims.
     */
    suspend fun releaseRouteClaim(
        owner: PrincipalId,
        claimId: BinaryData,
    ) {
    }
}
