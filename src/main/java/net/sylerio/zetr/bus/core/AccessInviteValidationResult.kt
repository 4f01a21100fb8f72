/*
 * Outcome of checking an invite record's issuer trust and signature.
 */
package net.sylerio.zetr.bus.core

enum class AccessInviteValidationResult {
    VALID,
    ISSUER_NOT_TRUSTED,
    SIGNATURE_INVALID,
}
