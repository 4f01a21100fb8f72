/*
 * Holds one serializable entitlement for a principal (granted and denied rights, optional quotas,
 * a validity window, a version and issuer details with a signature), and its constructor rejects
 * out-of-range values.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class EntitlementRecord(
    val recordId: EntitlementId,
    val principalId: PrincipalId,
    val tier: RightsTier,
    val grants: Set<RightToken>,
    val denies: Set<RightToken> = emptySet(),

    val maxPayloadBytes: Long? = null,
    val maxStoredBytes: Long? = null,
    @Unsigned val maxRecipients: Int? = null,
    val requestsPerSecond: Long? = null,
    val ingressBytesPerSecond: Long? = null,

    val issuedAtSec: Long,
    val notBeforeSec: Long,
    val expiresAtSec: Long,

    val version: Long,
    val issuerId: PrincipalId,
    val changedBy: PrincipalId,
    val issuerNamespace: String = "default",
    val signature: BinaryData
) {
    /**
     * Each failed require throws IllegalArgumentException with its message, so an instance with
     * these values out of range cannot be built.
     */
    init {
        require(issuedAtSec >= 0) { "issuedAtSec must be >= 0" }
        require(notBeforeSec >= 0) { "notBeforeSec must be >= 0" }
        require(expiresAtSec >= 0) { "expiresAtSec must be >= 0" }
        // Equal values pass; for example, notBeforeSec 100 with expiresAtSec 100 is accepted, but
        // expiresAtSec 99 is rejected. issuedAtSec is not compared with either bound.
        require(expiresAtSec >= notBeforeSec) { "expiresAtSec must be >= notBeforeSec" }
        require(version >= 0) { "version must be >= 0" }

        // Null passes; zero and negative values fail.
        require(maxPayloadBytes == null || maxPayloadBytes > 0) { "maxPayloadBytes must be null or > 0" }
        require(maxStoredBytes == null || maxStoredBytes > 0) { "maxStoredBytes must be null or > 0" }
        // maxRecipients is a signed Kotlin Int despite @Unsigned, so negatives are still checked
        // here.
        require(maxRecipients == null || maxRecipients > 0) { "maxRecipients must be null or > 0" }
        require(requestsPerSecond == null || requestsPerSecond > 0) { "requestsPerSecond must be null or > 0" }
        require(ingressBytesPerSecond == null || ingressBytesPerSecond > 0) { "ingressBytesPerSecond must be null or > 0" }
        // Rejects an empty string and whitespace-only text.
        require(issuerNamespace.isNotBlank()) { "issuerNamespace must not be blank" }
    }
}
