/*
 * Serializable request that names a claim by its id together with its owning principal.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class E2ePrekeyReleaseClaimRequest(
    val ownerPrincipalId: PrincipalId,
    val claimId: BinaryData,
)
