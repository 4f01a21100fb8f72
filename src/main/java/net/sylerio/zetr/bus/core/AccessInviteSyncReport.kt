/*
 * Tallies for a sync: pushed and pulled counts, each upsert outcome, and rejections by validation
 * reason.
 */
package net.sylerio.zetr.bus.core

data class AccessInviteSyncReport(
    val pushed: Int,
    val pulled: Int,
    val inserted: Int,
    val updated: Int,
    val ignored: Int,
    val conflicts: Int,
    val rejectedUntrustedIssuer: Int,
    val rejectedInvalidSignature: Int,
)
