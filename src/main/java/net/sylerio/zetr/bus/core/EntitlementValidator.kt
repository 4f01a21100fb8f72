/*
 * Checks a replicated record against the expected principal, trusted issuers, a signature verifier
 * and the clock, and returns the first failed rule or VALID.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.PrincipalId

/** Pure stateless validator for entitlement profile rules. */
object EntitlementValidator {
    /**
     * Validates a replicated entitlement [record].
     *
     * Validation order:
     * 1) principal binding,
     * 2) issuer trust,
     * 3) cryptographic signature,
     * 4) time window.
     */
    suspend fun validate(
        record: EntitlementRecord,
        principalId: PrincipalId,
        nowSec: Long,
        trustedIssuers: Set<PrincipalId>,
        signatureVerifier: EntitlementSignatureVerifier,
        options: EntitlementValidationOptions = EntitlementValidationOptions(),
    ): EntitlementValidationResult {
        require(nowSec >= 0) { "nowSec must be >= 0" }

        if (record.principalId != principalId)
            return EntitlementValidationResult.PRINCIPAL_MISMATCH

        if (record.issuerId !in trustedIssuers)
            return EntitlementValidationResult.ISSUER_NOT_TRUSTED

        // Runs only after the principal and issuer checks pass, so records failing those checks
        // never reach the verifier.
        if (!signatureVerifier.verify(record))
            return EntitlementValidationResult.SIGNATURE_INVALID

        // With skew 5 and nowSec 100, a notBeforeSec of 105 passes, while 106 gives NOT_YET_VALID.
        if (nowSec + options.acceptedClockSkewSec < record.notBeforeSec)
            return EntitlementValidationResult.NOT_YET_VALID

        // With skew 5 and nowSec 100, an expiresAtSec of 95 still passes, while 94 gives EXPIRED.
        if (nowSec - options.acceptedClockSkewSec > record.expiresAtSec)
            return EntitlementValidationResult.EXPIRED

        return EntitlementValidationResult.VALID
    }
}
