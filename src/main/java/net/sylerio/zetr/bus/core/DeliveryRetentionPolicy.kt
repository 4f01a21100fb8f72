/*
 * Validates a retention rule when it is built: the init block rejects a blank key, then checks
 * only the block that retentionClass names. That block must be non-null and its durations must be
 * in range, while the other two blocks are left unchecked.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/**
 * Local retention rule for one family of message classes, identified by [key].
 *
 * The [retentionClass] selects which retention block must be set and
 * validated: [ephemeral], [durable] or [archive].
 */
@Serializable
data class DeliveryRetentionPolicy(
    val key: String,
    val retentionClass: RetentionClass,
    val ephemeral: EphemeralRetention? = null,
    val durable: DurableRetention? = null,
    val archive: ArchiveRetention? = null,
) {
    /**
     * Any failed check throws IllegalArgumentException, so no instance with an invalid selected
     * block can be constructed.
     */
    init {
        require(key.isNotBlank()) { "key must not be blank" }

        when (retentionClass) {
            RetentionClass.EPHEMERAL -> {
                val current = requireNotNull(ephemeral) { "ephemeral retention must be set for EPHEMERAL class" }
                require(current.ttlMs > 0) { "ephemeral.ttlMs must be > 0" }
                require(current.minHoldMs >= 0) { "ephemeral.minHoldMs must be >= 0" }
                // Example: ttlMs 1000 with minHoldMs 1000 passes, but minHoldMs 1001 fails.
                require(current.minHoldMs <= current.ttlMs) { "ephemeral.minHoldMs must be <= ephemeral.ttlMs" }
            }
            RetentionClass.DURABLE -> {
                val current = requireNotNull(durable) { "durable retention must be set for DURABLE class" }
                require(current.maxRetentionMs > 0) { "durable.maxRetentionMs must be > 0" }
                require(current.ackGraceMs >= 0) { "durable.ackGraceMs must be >= 0" }
            }
            RetentionClass.ARCHIVE -> {
                val current = requireNotNull(archive) { "archive retention must be set for ARCHIVE class" }
                // A null maxRetentionMs is accepted with no bound check; only a non-null value
                // must be positive.
                if (current.maxRetentionMs != null) {
                    require(current.maxRetentionMs > 0) { "archive.maxRetentionMs must be null or > 0" }
                }
            }
        }
    }
}
