/*
 * Checks that an auth trailer is present and signed by the expected principal, returning the first
 * failing outcome, or OK.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.AuthTrailer
import net.sylerio.zetr.bus.protocol.BinaryData

object AuthValidation {
    fun validateSignerBinding(
        expectedPrincipalId: BinaryData,
        auth: AuthTrailer?,
    ): AuthValidationResult {
        // The null check runs first, so a missing trailer is never reported as a principal
        // mismatch.
        if (auth == null) return AuthValidationResult.MISSING_AUTH
        // Uses equals on BinaryData, so any unequal signer ID is a mismatch.
        if (auth.signerId != expectedPrincipalId) return AuthValidationResult.PRINCIPAL_MISMATCH
        return AuthValidationResult.OK
    }
}
