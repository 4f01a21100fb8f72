/*
 * Serializable RPC payload whose only field is the PrincipalId the admin access request targets.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class AdminAccessGetRequest(
    val principalId: PrincipalId,
)
