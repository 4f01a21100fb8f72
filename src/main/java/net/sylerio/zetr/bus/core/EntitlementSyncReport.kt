/*
 * Per-run sync tallies: counts pushed and pulled, upsert outcomes, and one rejection count per
 * non-VALID validation result.
 */
package net.sylerio.zetr.bus.core

data class EntitlementSyncReport(
    val pushed: Int,
    val pulled: Int,
    val inserted: Int,
    val updated: Int,
    val ignored: Int,
    val conflicts: Int,
    val rejectedPrincipalMismatch: Int,
    val rejectedUntrustedIssuer: Int,
    val rejectedInvalidSignature: Int,
    val rejectedNotYetValid: Int,
    val rejectedExpired: Int,
)
