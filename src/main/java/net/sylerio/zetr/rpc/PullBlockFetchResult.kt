/*
 * Reply to a fetch request, carrying the block's payload or null.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class PullBlockFetchResult(
    val payload: @Serializable(with = BinaryDataSerializer::class)
    BinaryData?,
)
