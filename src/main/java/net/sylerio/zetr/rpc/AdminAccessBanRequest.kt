/*
 * Serializable request body naming the single principal an admin ban targets.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class AdminAccessBanRequest(
    val principalId: PrincipalId,
)
