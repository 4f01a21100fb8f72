/*
 * Outcomes of the signer-binding check, one for each return path of validateSignerBinding.
 */
package net.sylerio.zetr.bus.core

enum class AuthValidationResult {
    OK,
    MISSING_AUTH,
    PRINCIPAL_MISMATCH,
}
