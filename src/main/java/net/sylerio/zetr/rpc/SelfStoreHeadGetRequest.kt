/*
 * Names which owner's self-stored head to fetch, keyed by principal plus a binary slot encoded
 * through BinaryDataSerializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class SelfStoreHeadGetRequest(
    val ownerPrincipalId: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class)
    val slotId: BinaryData,
)
