/*
 * Acknowledges one message by id, with an optional group.
 */
package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable

/**
 * Serialized under the name "mack".
 */
@SerialName("mack")
@Serializable
@Extendable
internal data class MessageAck(
    val messageId: MessageId,
    val groupId: GroupId? = null,
) : ZePackage()
