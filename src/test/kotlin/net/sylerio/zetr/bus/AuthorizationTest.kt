/*
 * Tests DeterministicAuthorizationPolicy: what a guest may do without a valid entitlement, and how
 * a valid entitlement raises the tier while allowing only the operations it grants. It also tests
 * AuthValidation's check that an auth trailer names the expected signer.
 */
package net.sylerio.zetr.bus

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.core.*
import net.sylerio.zetr.bus.core.AuthzDenyReason.*
import net.sylerio.zetr.bus.protocol.AuthTrailer
import net.sylerio.zetr.bus.protocol.BinaryData

class AuthorizationTest {
    private val issuer = SigningSecretKey.new()
    private val user = principal()
    private val policy = DeterministicAuthorizationPolicy()

    /**
     * Every call evaluates for the same user and trusted issuer and varies only the operation,
     * byte count, retention class and entitlement. The two other numbers are the same in every
     * call.
     */
    private suspend fun decide(
        op: RightToken = RightToken.PUBLISH,
        bytes: Long = 100,
        retention: RequestedRetentionClass = RequestedRetentionClass.EPHEMERAL,
        entitlement: EntitlementRecord? = null,
    ) = policy.evaluate(AuthzInput(user, op, retention, bytes, 1, 100, entitlement = entitlement,
        trustedIssuers = setOf(principal(issuer)), signatureVerifier = Ed25519EntitlementSignatureVerifier))

    @Test
    fun guestRightsApplyWithoutValidEntitlement() = runBlocking {
        // 4096 bytes is allowed and 4097 is refused, so the guest payload limit is 4096 bytes,
        // inclusive.
        assertTrue(decide(bytes = 4096).allowed)
        assertEquals(PAYLOAD_TOO_LARGE, decide(bytes = 4097).reason)
        assertEquals(DURABLE_NOT_ALLOWED, decide(retention = RequestedRetentionClass.DURABLE).reason)
        assertEquals(OPERATION_DENIED, decide(op = RightToken.RETENTION_ARCHIVE).reason)
        // a tampered entitlement is not honoured: the caller stays a guest
        val forged = decide(retention = RequestedRetentionClass.DURABLE, entitlement = entitlement(issuer, user).copy(version = 9))
        assertEquals(EntitlementValidationResult.SIGNATURE_INVALID, forged.entitlementValidation)
        assertEquals(RightsTier.GUEST to DURABLE_NOT_ALLOWED, forged.effectiveRights.tier to forged.reason)
        val untrusted = decide(entitlement = entitlement(SigningSecretKey.new(), user))
        assertEquals(EntitlementValidationResult.ISSUER_NOT_TRUSTED, untrusted.entitlementValidation)
    }

    @Test
    fun validEntitlementRaisesTierButOnlyGrantsNarrow() = runBlocking {
        val known = entitlement(issuer, user)
        // Both 8192 bytes and DURABLE exceed guest limits, so allowing them shows that the KNOWN
        // tier took effect.
        val durable = decide(retention = RequestedRetentionClass.DURABLE, bytes = 8192, entitlement = known)
        assertTrue(durable.allowed)
        assertEquals(RightsTier.KNOWN, durable.effectiveRights.tier)
        // SUBSCRIBE is in the KNOWN tier but not granted by the entitlement
        assertEquals(OPERATION_DENIED, decide(op = RightToken.SUBSCRIBE, entitlement = known).reason)
        // An entitlement for another principal is rejected even when the trusted issuer signed it.
        assertEquals(EntitlementValidationResult.PRINCIPAL_MISMATCH, decide(entitlement = entitlement(issuer, principal())).entitlementValidation)
    }

    @Test
    fun signerBindingChecksTrailer() {
        val signer = BinaryData.random(32)
        assertEquals(AuthValidationResult.MISSING_AUTH, AuthValidation.validateSignerBinding(signer, null))
        val trailer = AuthTrailer("ed25519", signer, BinaryData.EMPTY)
        // The result is OK although the trailer's signature bytes are empty, so this check covers
        // only the signer field.
        assertEquals(AuthValidationResult.OK, AuthValidation.validateSignerBinding(signer, trailer))
        assertEquals(AuthValidationResult.PRINCIPAL_MISMATCH, AuthValidation.validateSignerBinding(BinaryData.random(32), trailer))
    }
}
