/*
 * Request body for delete: a required tombstone head, an expected head hash defaulting to null,
 * and a prune list defaulting to empty.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.SelfStoredHead

@Serializable
data class SelfStoreDeleteRequest(
    val expectedHeadHash: BinaryData? = null,
    val tombstoneHead: SelfStoredHead,
    val pruneBlobHashes: List<BinaryData> = emptyList(),
)
