/*
 * Decides whether a stored block may be deleted by dispatching on the policy's retention class to
 * one per-class rule that compares timestamps and delivery facts. Each rule uses only its
 * arguments.
 */
package net.sylerio.zetr.bus.core

/**
 * Pure retention decision helper.
 */
object RetentionDecider {
    fun shouldDelete(policy: DeliveryRetentionPolicy, facts: BlockRetentionFacts): Boolean {
        require(facts.nowMs >= facts.createdAtMs) { "nowMs must be >= createdAtMs" }
        // The sub-policy for the chosen class must be non-null, or requireNotNull throws
        // IllegalArgumentException.
        return when (policy.retentionClass) {
            RetentionClass.EPHEMERAL -> shouldDeleteEphemeral(
                policy = requireNotNull(policy.ephemeral),
                facts = facts
            )

            RetentionClass.DURABLE -> shouldDeleteDurable(
                policy = requireNotNull(policy.durable),
                facts = facts
            )

            RetentionClass.ARCHIVE -> shouldDeleteArchive(
                policy = requireNotNull(policy.archive),
                facts = facts
            )
        }
    }

    private fun shouldDeleteEphemeral(policy: EphemeralRetention, facts: BlockRetentionFacts): Boolean {
        // Example: created 1000, ttlMs 500, now 1500 gives a delete.
        val maxLifetimeReached = facts.nowMs >= facts.createdAtMs + policy.ttlMs
        if (maxLifetimeReached) return true
        if (!policy.allowEarlyDeleteOnPropagationComplete) return false
        if (!facts.propagationComplete) return false
        // Early delete also needs the hold to have passed: created 1000, minHoldMs 200, now 1150
        // keeps the block.
        return facts.nowMs >= facts.createdAtMs + policy.minHoldMs
    }

    private fun shouldDeleteDurable(policy: DurableRetention, facts: BlockRetentionFacts): Boolean {
        val maxLifetimeReached = facts.nowMs >= facts.createdAtMs + policy.maxRetentionMs
        if (maxLifetimeReached) return true
        if (!facts.allLogicalRecipientsAcked) return false
        // With no ack time, grace counts from now, so only an ackGraceMs of 0 or less deletes at
        // once.
        val ackedAt = facts.durableAckedAtMs ?: facts.nowMs
        require(ackedAt >= facts.createdAtMs) { "durableAckedAtMs must be >= createdAtMs" }
        return facts.nowMs >= ackedAt + policy.ackGraceMs
    }

    private fun shouldDeleteArchive(policy: ArchiveRetention, facts: BlockRetentionFacts): Boolean {
        // A manual delete request wins even when manualDeleteOnly is set.
        if (facts.manualDeleteRequested) return true
        if (policy.manualDeleteOnly) return false
        val maxRetentionMs = policy.maxRetentionMs
        // A null maxRetentionMs keeps the block until a manual delete is requested.
        return maxRetentionMs?.let { facts.nowMs >= facts.createdAtMs + it } ?: false
    }
}
