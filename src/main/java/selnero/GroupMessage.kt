/*
 * Holds one group message with its sender, body, delivery status, received and edited times, and
 * an open map of named binary values, all serializable together.
 */
package selnero

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Defaults make a new instance received, stamped with the current time when it is built, unedited
 * and with no extension entries.
 */
@Serializable
@Extendable
data class GroupMessage(
    val groupId: GroupId,
    val senderPrincipalId: PrincipalId,
    val body: MessageBody,
    val status: GroupMessageStatus = GroupMessageStatus.RECEIVED,
    val receivedAt: Instant = Clock.System.now(),
    val extensionData: Map<String, BinaryData> = emptyMap(),
    val editedAt: Instant? = null,
) {
    /**
     * Read from the body on each access rather than stored separately.
     */
    val messageId get() = body.messageId

    // An edited message with no text and no attachments counts as deleted.
    val isDeleted: Boolean get() = editedAt != null && body.text.isEmpty() && body.attachments.isEmpty()
}
