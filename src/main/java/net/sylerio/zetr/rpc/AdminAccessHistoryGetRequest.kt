/*
 * Serializable RPC payload holding one PrincipalId, shaped like AdminAccessGetRequest but a
 * separate type.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class AdminAccessHistoryGetRequest(
    val principalId: PrincipalId,
)
