package net.sylerio.zetr.bus.core

/** Outcome of entitlement profile validation. */
enum class EntitlementValidationResult {
    /**
     * Failures are listed in the order the validator checks them.
     */
    VALID,
    PRINCIPAL_MISMATCH,
    ISSUER_NOT_TRUSTED,
    SIGNATURE_INVALID,
    NOT_YET_VALID,
    EXPIRED,
}
