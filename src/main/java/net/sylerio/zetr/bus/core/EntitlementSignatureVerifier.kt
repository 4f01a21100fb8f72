package net.sylerio.zetr.bus.core

/**
 * Abstraction for issuer signature verification.
 */
interface EntitlementSignatureVerifier {
    /**
     * A false result makes the validator report SIGNATURE_INVALID.
     */
    suspend fun verify(record: EntitlementRecord): Boolean
}
