/*
 * Serializable settings giving millisecond min/max pairs for three delays (base jitter, terminal
 * jitter and invalid-lookup delay); every field carries @Unsigned and has a default where min
 * stays below max.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultDecoyTimingConfig(
    @Unsigned val baseJitterMinMs: Int = 120,
    @Unsigned val baseJitterMaxMs: Int = 380,
    @Unsigned val terminalJitterMinMs: Int = 80,
    @Unsigned val terminalJitterMaxMs: Int = 260,
    @Unsigned val invalidLookupDelayMinMs: Int = 250,
    @Unsigned val invalidLookupDelayMaxMs: Int = 900,
)
