package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Internal, so only code in this module can build or read it; the payload is encoded with
 * BinaryDataSerializer.
 */
@Serializable
internal data class C2nEncryptedFrame(
    val seqNo: Long,
    val frameType: C2nFrameType,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
)
