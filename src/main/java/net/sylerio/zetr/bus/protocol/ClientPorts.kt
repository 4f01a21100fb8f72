/*
 * Supplies the settings for ephemeral port allocation and picks a starting candidate port inside
 * that range. allocationConfig returns the override when one is set; otherwise it returns the
 * default range 49152–65535 with a 30000 ms cooldown. initialEphemeralCandidate adds random jitter
 * to a shared counter that is incremented atomically, so repeated calls move their starting point.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.concurrent.atomics.AtomicLong
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.fetchAndIncrement
import kotlin.random.Random

@OptIn(ExperimentalAtomicApi::class)
internal object ClientPorts {
    val EPHEMERAL_START: UShort = 49152u
    val EPHEMERAL_END: UShort = 65535u
    const val EPHEMERAL_COOLDOWN_MS: Long = 30000L

    private val nextEphemeralSeed = AtomicLong(0L)
    /**
     * When non-null, this replaces the defaults in every later allocationConfig call.
     */
    internal var allocationConfigOverride: AllocationConfig? = null

    internal data class AllocationConfig(
        val start: UShort,
        val end: UShort,
        val cooldownMs: Long,
    )

    internal fun allocationConfig(): AllocationConfig {
        return allocationConfigOverride
            ?: AllocationConfig(
                start = EPHEMERAL_START,
                end = EPHEMERAL_END,
                cooldownMs = EPHEMERAL_COOLDOWN_MS,
            )
    }

    internal fun initialEphemeralCandidate(config: AllocationConfig): Int {
        val start = config.start.toInt()
        val end = config.end.toInt()
        // The size counts both ends, so the defaults give 65535 - 49152 + 1 = 16384; start must
        // not exceed end, or nextInt rejects the bound.
        val rangeSize = end - start + 1
        val jitter = Random.nextInt(rangeSize)
        // random jitter plus a rolling seed, wrapped into the configured range
        val offset = (jitter + nextEphemeralSeed.fetchAndIncrement().toInt()).mod(rangeSize)
        return start + offset
    }
}
