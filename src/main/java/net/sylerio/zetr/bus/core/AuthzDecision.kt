/*
 * Result of an authorization evaluation: allowed flag, optional deny reason, effective rights and
 * optional entitlement-validation result.
 */
package net.sylerio.zetr.bus.core

data class AuthzDecision(
    val allowed: Boolean,
    val reason: AuthzDenyReason?,
    val effectiveRights: EffectiveRights,
    val entitlementValidation: EntitlementValidationResult?,
)
