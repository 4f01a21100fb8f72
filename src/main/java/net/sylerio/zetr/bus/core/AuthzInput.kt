package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Authorization input for one operation decision on one node profile.
 */
data class AuthzInput(
    /** Principal that requests an operation. */
    val principalId: PrincipalId,
    /** Requested right token. */
    val operation: RightToken,
    /** Requested retention class for this operation. */
    val requestedRetentionClass: RequestedRetentionClass,
    /** Requested payload size in bytes. */
    val payloadBytes: Long,
    /** Total number of logical recipients in this operation. */
    val recipientCount: Int,
    /** Evaluation time in seconds. */
    val nowSec: Long,
    /** Node-local authorization baseline. */
    val localPolicy: LocalAuthorizationPolicy = LocalAuthorizationPolicy(),
    /** Entitlement snapshot, or `null` when no entitlement is given. */
    val entitlement: EntitlementRecord? = null,
    /** Issuer allowlist for entitlement validation. */
    val trustedIssuers: Set<PrincipalId> = emptySet(),
    /** Signature verifier used to validate [entitlement] signature. */
    val signatureVerifier: EntitlementSignatureVerifier,
    /** Additional entitlement validation switches. */
    val validationOptions: EntitlementValidationOptions = EntitlementValidationOptions(),
) {
    /**
     * Zero recipients is rejected, while a zero-byte payload and nowSec of 0 are accepted.
     * Violations throw IllegalArgumentException at construction, so an invalid input never reaches
     * a decision.
     */
    init {
        require(payloadBytes >= 0) { "payloadBytes must be >= 0" }
        require(recipientCount > 0) { "recipientCount must be > 0" }
        require(nowSec >= 0) { "nowSec must be >= 0" }
    }
}
