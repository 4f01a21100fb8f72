package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/** Request to delete the attachment with the given id. */
@Serializable
data class AttachmentDeleteRequest(
    @Serializable(with = BinaryDataSerializer::class) val attachmentId: BinaryData,
)
