/*
 * Holds rotation timing defaults in milliseconds, plus a count of recent prekeys to keep.
 */
package net.sylerio.zetr.rpc

/**
 * Defaults work out to a 60,000 ms check interval, a 7-day key lifetime (604,800,000 ms) and
 * rotation 1 day before expiry.
 */
data class E2ePrekeyRotationConfig(
    val checkIntervalMs: Long = 60L * 1000L,
    val keyTtlMs: Long = 7L * 24L * 60L * 60L * 1000L,
    val rotateBeforeExpiryMs: Long = 24L * 60L * 60L * 1000L,
    val keepRecentPrekeys: Int = 2,
    val privatePrekeyRetentionMs: Long = 45L * 24L * 60L * 60L * 1000L,
)
