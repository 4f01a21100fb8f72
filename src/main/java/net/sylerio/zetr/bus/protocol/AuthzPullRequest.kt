/*
 * Serializable pull request carrying a required list of PrincipalId values.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzPullRequest(
    val principalIds: List<PrincipalId>
)
