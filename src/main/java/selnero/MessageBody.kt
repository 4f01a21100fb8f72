package selnero

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData

// The actual message content

@Extendable
@Serializable
data class MessageBody(
    val text: String,
    val messageId: MessageId = MessageId.random(),
    val inReplyTo: MessageId = MessageId.EMPTY,
    val attachments: List<Attachment> = emptyList(),
    val metadata: Map<String, BinaryData> = emptyMap(),
    val createdAt: Instant = Clock.System.now(),
    // if this message corrects or updates a previous one
    val updatesMessageId: MessageId = MessageId.EMPTY
)
