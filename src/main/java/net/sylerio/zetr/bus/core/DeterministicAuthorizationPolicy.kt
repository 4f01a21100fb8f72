/*
 * Decides whether a request may proceed by turning an optional entitlement record into effective
 * rights and checking the request against them. evaluate validates the entitlement, picks the
 * tier's rights from the local policy and merges in the entitlement's own limits. It then checks
 * operation, payload, recipients and retention in that order, and returns the first denial or an
 * allowance. Every decision carries the merged rights and the validation result.
 */
package net.sylerio.zetr.bus.core

class DeterministicAuthorizationPolicy : AuthorizationPolicy {
    override suspend fun evaluate(input: AuthzInput): AuthzDecision {
        val rec = input.entitlement
        // Validation is null when there is no record, so a missing entitlement and a failed one
        // both end up as guest. Callers can still tell the two apart through
        // entitlementValidation.
        val validation = rec?.let {
            EntitlementValidator.validate(
                record = it,
                principalId = input.principalId,
                nowSec = input.nowSec,
                trustedIssuers = input.trustedIssuers,
                signatureVerifier = input.signatureVerifier,
                options = input.validationOptions,
            )
        }
        val effectiveTier = when {
            // The non-null assertion holds because validation can only be VALID when rec was
            // present to validate. A valid record's own tier then selects which local-policy
            // rights to start from.
            validation == EntitlementValidationResult.VALID -> rec!!.tier
            else -> RightsTier.GUEST
        }

        val base = tierRights(effectiveTier, input.localPolicy)
        val merged = merge(base, rec, validation == EntitlementValidationResult.VALID)

        // The first failing check sets the reason, so a request that is both an unlisted operation
        // and oversized reports OPERATION_DENIED.
        if (input.operation !in merged.allowedOperations) {
            return denied(merged, validation, AuthzDenyReason.OPERATION_DENIED)
        }
        // The comparison is strictly greater, so a payload of exactly maxPayloadBytes passes.
        if (input.payloadBytes > merged.maxPayloadBytes) {
            return denied(merged, validation, AuthzDenyReason.PAYLOAD_TOO_LARGE)
        }

        if (input.recipientCount > merged.maxRecipients) {
            return denied(merged, validation, AuthzDenyReason.TOO_MANY_RECIPIENTS)
        }

        when (input.requestedRetentionClass) {
            // Ephemeral retention needs no right and always passes this step.
            RequestedRetentionClass.EPHEMERAL -> Unit
            RequestedRetentionClass.DURABLE -> if (!merged.allowDurableRetention) {
                return denied(merged, validation, AuthzDenyReason.DURABLE_NOT_ALLOWED)
            }
            RequestedRetentionClass.ARCHIVE -> if (!merged.allowArchiveRetention) {
                return denied(merged, validation, AuthzDenyReason.ARCHIVE_NOT_ALLOWED)
            }
        }

        return AuthzDecision(
            allowed = true,
            reason = null,
            effectiveRights = merged,
            entitlementValidation = validation,
        )
    }

    private fun tierRights(tier: RightsTier, localPolicy: LocalAuthorizationPolicy): TierRights =
        when (tier) {
            RightsTier.BANNED -> localPolicy.banned
            RightsTier.GUEST -> localPolicy.guest
            RightsTier.KNOWN -> localPolicy.known
            RightsTier.PRIVILEGED -> localPolicy.privileged
            RightsTier.AUTHORITY -> localPolicy.authority
        }

    // A valid entitlement can only narrow the tier's rights; otherwise the tier's rights apply as guest.
    private fun merge(
        base: TierRights,
        entitlement: EntitlementRecord?,
        entitlementIsValid: Boolean,
    ): EffectiveRights {
        // Here the base rights are copied unchanged and the tier is reported as GUEST, matching
        // the tier evaluate already fell back to.
        if (!entitlementIsValid || entitlement == null) {
            return EffectiveRights(
                tier = RightsTier.GUEST,
                allowedOperations = base.allowedOperations,
                maxPayloadBytes = base.maxPayloadBytes,
                maxStoredBytes = base.maxStoredBytes,
                maxRecipients = base.maxRecipients,
                requestsPerSecond = base.requestsPerSecond,
                ingressBytesPerSecond = base.ingressBytesPerSecond,
                allowDurableRetention = base.allowDurableRetention,
                allowArchiveRetention = base.allowArchiveRetention,
            )
        }

        // An operation survives only if the tier allows it, the entitlement grants it and the
        // entitlement does not deny it, so a deny overrides a grant.
        val allowed = base.allowedOperations
            .intersect(entitlement.grants)
            .minus(entitlement.denies)

        return EffectiveRights(
            tier = entitlement.tier,
            allowedOperations = allowed,
            maxPayloadBytes = minOf(base.maxPayloadBytes, entitlement.maxPayloadBytes ?: Long.MAX_VALUE),
            maxStoredBytes = minNullablePositive(base.maxStoredBytes, entitlement.maxStoredBytes),
            maxRecipients = minOf(base.maxRecipients, entitlement.maxRecipients ?: Int.MAX_VALUE),
            requestsPerSecond = minOf(base.requestsPerSecond, entitlement.requestsPerSecond ?: Long.MAX_VALUE),
            ingressBytesPerSecond = minOf(base.ingressBytesPerSecond, entitlement.ingressBytesPerSecond ?: Long.MAX_VALUE),
            allowDurableRetention = base.allowDurableRetention &&
                RightToken.RETENTION_DURABLE in entitlement.grants &&
                RightToken.RETENTION_DURABLE !in entitlement.denies,
            allowArchiveRetention = base.allowArchiveRetention &&
                RightToken.RETENTION_ARCHIVE in entitlement.grants &&
                RightToken.RETENTION_ARCHIVE !in entitlement.denies,
        )
    }

    /**
     * Denials still return the merged rights and the validation result, so callers can see which
     * limits applied.
     */
    private fun denied(
        rights: EffectiveRights,
        validation: EntitlementValidationResult?,
        reason: AuthzDenyReason,
    ): AuthzDecision = AuthzDecision(
        allowed = false,
        reason = reason,
        effectiveRights = rights,
        entitlementValidation = validation,
    )

    // null means "no limit", so the smaller of the present values wins.
    private fun minNullablePositive(a: Long?, b: Long?): Long? = when {
        // For example, (null, 800) gives 800, (500, 800) gives 500 and (null, null) stays
        // unlimited.
        a == null -> b
        b == null -> a
        else -> minOf(a, b)
    }
}
