/*
 * Holds the operation set and numeric limits for one participant tier as a serializable value, and
 * the companion supplies five preset tiers that grow more permissive. Every limit is checked once,
 * when the instance is built. The boolean retention flags and the RETENTION_* tokens in
 * allowedOperations are separate fields, and nothing here requires them to agree.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Being a data class, two instances with equal fields are equal, and copy() produces a new
 * instance that goes through the same init checks.
 */
@Serializable
data class TierRights(
    val allowedOperations: Set<RightToken>,
    /** Maximum encoded payload/envelope byte size accepted for payload-bearing ingress. */
    val maxPayloadBytes: Long,
    /** Optional durable stored-byte cap for tiers that may retain envelopes. */
    val maxStoredBytes: Long? = null,
    /** Maximum direct recipients accepted in one publication. */
    @Unsigned
    val maxRecipients: Int,
    /** Per-second ingress operation rate for the participant. */
    val requestsPerSecond: Long,
    /** Per-second byte budget for ingress operations. */
    val ingressBytesPerSecond: Long,
    /** Whether durable retention classes are permitted. */
    val allowDurableRetention: Boolean,
    /** Whether archive retention classes are permitted. */
    val allowArchiveRetention: Boolean
) {
    /**
     * Any failed check throws IllegalArgumentException from the constructor, so an out-of-range
     * tier can never be built. The checks do not compare the retention booleans with the tokens in
     * allowedOperations.
     */
    init {
        require(maxPayloadBytes > 0) { "maxPayloadBytes must be > 0" }
        // Null means no stored-byte cap at all, while zero is rejected. Every preset leaves this
        // null.
        require(maxStoredBytes == null || maxStoredBytes > 0) { "maxStoredBytes must be null or > 0" }
        require(maxRecipients > 0) { "maxRecipients must be > 0" }
        require(requestsPerSecond > 0) { "requestsPerSecond must be > 0" }
        require(ingressBytesPerSecond > 0) { "ingressBytesPerSecond must be > 0" }
    }

    companion object {
        /**
         * Denies every operation, but each numeric limit is 1 rather than 0 because init would
         * reject 0. Both retention flags are off.
         */
        fun bannedDefaults(): TierRights =
            TierRights(
                allowedOperations = emptySet(),
                maxPayloadBytes = 1,
                maxStoredBytes = null,
                maxRecipients = 1,
                requestsPerSecond = 1,
                ingressBytesPerSecond = 1,
                allowDurableRetention = false,
                allowArchiveRetention = false
            )

        /**
         * Allows the basic publish, subscribe and client-lifecycle tokens without any retention
         * token. Payload limit is 4 * 1024 = 4096 bytes, with 4 recipients, 20 requests per second
         * and 65536 ingress bytes per second.
         */
        fun guestDefaults(): TierRights =
            TierRights(
                allowedOperations = setOf(
                    RightToken.PUBLISH,
                    RightToken.SUBSCRIBE,
                    RightToken.FETCH_MISSING,
                    RightToken.COMMIT_CURSOR,
                    RightToken.CLIENT_ATTACH,
                    RightToken.CLIENT_HEARTBEAT,
                    RightToken.CLIENT_DETACH
                ),
                maxPayloadBytes = 4 * 1024,
                maxStoredBytes = null,
                maxRecipients = 4,
                requestsPerSecond = 20,
                ingressBytesPerSecond = 64 * 1024,
                allowDurableRetention = false,
                allowArchiveRetention = false
            )

        /**
         * Adds RETENTION_DURABLE to the guest tokens and sets allowDurableRetention to true to
         * match it. Payload limit is 262144 bytes, with 128 recipients, 200 requests per second
         * and 4194304 bytes per second.
         */
        fun knownDefaults(): TierRights =
            TierRights(
                allowedOperations = setOf(
                    RightToken.PUBLISH,
                    RightToken.SUBSCRIBE,
                    RightToken.FETCH_MISSING,
                    RightToken.COMMIT_CURSOR,
                    RightToken.CLIENT_ATTACH,
                    RightToken.CLIENT_HEARTBEAT,
                    RightToken.CLIENT_DETACH,
                    RightToken.RETENTION_DURABLE
                ),
                maxPayloadBytes = 256 * 1024,
                maxStoredBytes = null,
                maxRecipients = 128,
                requestsPerSecond = 200,
                ingressBytesPerSecond = 4 * 1024 * 1024,
                allowDurableRetention = true,
                allowArchiveRetention = false
            )

        /**
         * Adds RETENTION_ARCHIVE and turns on both retention flags. Payload limit is 2097152
         * bytes, with 512 recipients and 2000 requests per second. The byte rate 32 * 1024 * 1024
         * = 33554432 still fits in Int before it is widened to Long.
         */
        fun privilegedDefaults(): TierRights =
            TierRights(
                allowedOperations = setOf(
                    RightToken.PUBLISH,
                    RightToken.SUBSCRIBE,
                    RightToken.FETCH_MISSING,
                    RightToken.COMMIT_CURSOR,
                    RightToken.CLIENT_ATTACH,
                    RightToken.CLIENT_HEARTBEAT,
                    RightToken.CLIENT_DETACH,
                    RightToken.RETENTION_DURABLE,
                    RightToken.RETENTION_ARCHIVE
                ),
                maxPayloadBytes = 2 * 1024 * 1024,
                maxStoredBytes = null,
                maxRecipients = 512,
                requestsPerSecond = 2000,
                ingressBytesPerSecond = 32 * 1024 * 1024,
                allowDurableRetention = true,
                allowArchiveRetention = true
            )

        /**
         * Every field matches privilegedDefaults(), so under data-class equality the two results
         * compare equal. Changing one preset does not change the other.
         */
        fun authorityDefaults(): TierRights =
            TierRights(
                allowedOperations = setOf(
                    RightToken.PUBLISH,
                    RightToken.SUBSCRIBE,
                    RightToken.FETCH_MISSING,
                    RightToken.COMMIT_CURSOR,
                    RightToken.CLIENT_ATTACH,
                    RightToken.CLIENT_HEARTBEAT,
                    RightToken.CLIENT_DETACH,
                    RightToken.RETENTION_DURABLE,
                    RightToken.RETENTION_ARCHIVE
                ),
                maxPayloadBytes = 2 * 1024 * 1024,
                maxStoredBytes = null,
                maxRecipients = 512,
                requestsPerSecond = 2000,
                ingressBytesPerSecond = 32 * 1024 * 1024,
                allowDurableRetention = true,
                allowArchiveRetention = true
            )
    }
}
