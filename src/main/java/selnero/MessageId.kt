/*
 * Serializable inline wrapper that gives messages a comparable binary identifier, ordered as the
 * wrapped BinaryData compares, with an empty constant and random generation.
 */
package selnero

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
@JvmInline
value class MessageId(
    @Serializable(with = BinaryDataSerializer::class) val value: BinaryData
) : Comparable<MessageId> {

    fun toHex(): String = value.toHex()

    override fun compareTo(other: MessageId): Int = value.compareTo(other.value)

    companion object {
        val EMPTY = MessageId(BinaryData.EMPTY)

        // Random ids are 11 bytes long.
        fun random(): MessageId = MessageId(BinaryData.random(11))
    }
}
