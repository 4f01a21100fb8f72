/*
 * Bundles every vault policy setting into one serializable value for the bus protocol.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Every field has a default, so the no-argument form gives a full policy with a 1,048,576-byte
 * blob cap and the test-only profile off.
 */
@Serializable
data class VaultPolicyConfig(
    val kdfProfiles: VaultKdfProfiles = VaultKdfProfiles(),
    val decoyTiming: VaultDecoyTimingConfig = VaultDecoyTimingConfig(),
    val filler: VaultFillerConfig = VaultFillerConfig(),
    val onlineThrottle: VaultOnlineThrottleConfig = VaultOnlineThrottleConfig(),
    @Unsigned
    val maxEncryptedBlobBytes: Int = 1024 * 1024,
    val allowTestOnlyProfile: Boolean = false
)
