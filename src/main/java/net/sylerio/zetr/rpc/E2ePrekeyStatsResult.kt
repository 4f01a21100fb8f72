/*
 * Serializable result holding prekey store counters; only ownerCount and deviceBundleCount must be
 * given, and the other eight default to zero.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Every field carries bipack's Unsigned annotation, and each default is zero.
 */
@Serializable
data class E2ePrekeyStatsResult(
    @Unsigned val ownerCount: Int,
    @Unsigned val deviceBundleCount: Int,
    @Unsigned val tombstoneCount: Int = 0,
    @Unsigned val consumedBundleCount: Int = 0,
    @Unsigned val consumeRequestCount: Int = 0,
    @Unsigned val consumeMissCount: Int = 0,
    @Unsigned val activeClaimCount: Int = 0,
    @Unsigned val claimIssuedCount: Int = 0,
    @Unsigned val claimReleaseCount: Int = 0,
    @Unsigned val claimMissCount: Int = 0,
)
