/*
 * Groups the settings for session-key rotation, which is off by default.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SigningSecretKey

/**
 * Durations are Long seconds, for example a key age of 2,592,000 (30 days), a hard cap of
 * 3,888,000 (45 days) and retention of 604,800 (7 days).
 */
data class E2eSessionRotationConfig(
    val enabled: Boolean = false,
    val maxKeyAgeSec: Long = 30L * 24L * 60L * 60L,
    val hardMaxKeyAgeSec: Long = 45L * 24L * 60L * 60L,
    val oldKeyRetainSec: Long = 7L * 24L * 60L * 60L,
    val negotiationTimeoutSec: Long = 5L * 60L,
    val retryIntervalSec: Long = 30L,
    val maxRetries: Int = 3,
    val maxClockSkewSec: Long = 10L * 60L,
    val signingKey: SigningSecretKey? = null,
)
