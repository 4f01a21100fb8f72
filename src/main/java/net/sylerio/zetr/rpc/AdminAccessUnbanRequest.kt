package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Lifts the ban on `principalId`.
 */
@Serializable
data class AdminAccessUnbanRequest(
    val principalId: PrincipalId,
)
