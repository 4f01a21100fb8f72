/*
 * Serializable pair of an owner principal id and a blob hash that together identify one
 * self-stored blob.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class SelfStoreBlobGetRequest(
    val ownerPrincipalId: PrincipalId,
    val blobHash: BinaryData,
)
