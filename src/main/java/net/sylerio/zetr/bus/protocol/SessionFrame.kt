package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * SessionFrame holds a typed message body together with its sequence number.
 */
@Serializable
internal data class SessionFrame(
    /** The message type identifier. */
    val msgType: MessageType,

    /** The message-specific body. */
    val body: BinaryData,

    /** Sequence number of the frame. */
    val seqNo: Long,
)
