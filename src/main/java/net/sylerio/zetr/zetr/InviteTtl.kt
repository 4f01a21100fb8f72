/*
 * Invite lifetime choices, each pairing a display label with its length in seconds.
 */
package net.sylerio.zetr.zetr

internal enum class InviteTtl(val label: String, val seconds: Long) {
    H1("1 hour", 60 * 60),
    H24("24 hours", 24 * 60 * 60),
    D7("7 days", 7 * 24 * 60 * 60),
    /**
     * 30 × 24 × 60 × 60 = 2,592,000 seconds, well within Long.
     */
    D30("30 days", 30 * 24 * 60 * 60),
}
