/*
 * Serializable limits for online vault attempts: a failure cap per time window, plus a cooldown,
 * both in milliseconds.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultOnlineThrottleConfig(
    @Unsigned val maxFailuresPerWindow: Int = 8,
    @Unsigned val windowMs: Int = 60_000,
    @Unsigned val cooldownMs: Int = 300_000,
)
