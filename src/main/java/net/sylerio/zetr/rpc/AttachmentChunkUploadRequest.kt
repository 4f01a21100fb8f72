/*
 * Carries one encrypted attachment chunk together with its chunk index and the total chunk count.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Both binary fields are encoded with BinaryDataSerializer rather than the default serializer.
 */
@Serializable
data class AttachmentChunkUploadRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val attachmentId: BinaryData,
    val chunkIndex: Int,
    val totalChunks: Int,
    @Serializable(with = BinaryDataSerializer::class)
    val encryptedData: BinaryData,
)
