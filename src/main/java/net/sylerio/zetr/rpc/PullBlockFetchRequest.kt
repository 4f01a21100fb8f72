/*
 * Request body that names one block to fetch by its binary identifier.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class PullBlockFetchRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val blockId: BinaryData,
)
