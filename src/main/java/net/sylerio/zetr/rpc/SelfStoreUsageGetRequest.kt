package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

/** Request for one account owner's selfstore usage counters. */
@Serializable
data class SelfStoreUsageGetRequest(
    val ownerPrincipalId: PrincipalId,
)
