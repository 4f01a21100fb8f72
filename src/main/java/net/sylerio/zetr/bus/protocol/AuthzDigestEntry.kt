/*
 * Serializable triple linking a principal to an entitlement record at a given version.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzDigestEntry(
    val principalId: PrincipalId,
    val version: Long,
    val recordId: EntitlementId,
)
