package net.sylerio.zetr.bus.core

/**
 * Options for [EntitlementValidator].
 *
 * [acceptedClockSkewSec] is tolerated on both ends of the record's validity window.
 */
data class EntitlementValidationOptions(
    val acceptedClockSkewSec: Long = 5,
) {
    init {
        // A negative skew would narrow the validity window instead of widening it.
        require(acceptedClockSkewSec >= 0) { "acceptedClockSkewSec must be >= 0" }
    }
}
