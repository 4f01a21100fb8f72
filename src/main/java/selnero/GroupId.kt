/*
 * Wraps binary data as a group identifier whose ordering delegates to the underlying bytes'
 * comparison.
 */
package selnero

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData

@Serializable
@JvmInline
value class GroupId(val value: BinaryData): Comparable<GroupId> {
    fun toHex(): String = value.toHex()

    companion object {
        val EMPTY = GroupId(BinaryData.EMPTY)
        // Each random ID holds twelve random bytes, unlike EMPTY.
        fun random() = GroupId(BinaryData.random(12))
    }
    override fun compareTo(other: GroupId): Int {
        return value.compareTo(other.value)
    }
}
