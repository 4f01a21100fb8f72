/*
 * Pairs a validation outcome with an optional upsert result, which defaults to null.
 */
package net.sylerio.zetr.bus.core

data class AccessInviteReplicationApplyResult(
    val validation: AccessInviteValidationResult,
    val upsert: AccessInviteUpsertResult? = null,
)
