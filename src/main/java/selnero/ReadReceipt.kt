package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import kotlin.time.Instant

/**
 * Read receipt for the message [messageId], optionally within the group [groupId],
 * with the time [readAt] it was read.
 */
@Serializable
@Extendable
@SerialName("mread")
data class ReadReceipt(
    val messageId: MessageId,
    val groupId: GroupId? = null,
    val readAt: Instant? = null,
) : ZePackage()
