package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Request for fetching an attachment chunk.
 */
@Serializable
data class AttachmentChunkDownloadRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val attachmentId: BinaryData,
    val chunkIndex: Int,
)
