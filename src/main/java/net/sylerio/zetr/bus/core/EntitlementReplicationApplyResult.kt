package net.sylerio.zetr.bus.core

/**
 * Result of processing one replicated record: the validation outcome and,
 * optionally, the store upsert outcome.
 */
data class EntitlementReplicationApplyResult(
    val validation: EntitlementValidationResult,
    val upsert: EntitlementUpsertResult? = null,
)
