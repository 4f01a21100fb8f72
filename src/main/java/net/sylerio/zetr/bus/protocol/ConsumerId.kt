/*
 * Inline serializable wrapper over BinaryData whose ordering is delegated entirely to the wrapped
 * value's compareTo.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class ConsumerId(val value: BinaryData) : Comparable<ConsumerId> {
    override fun compareTo(other: ConsumerId): Int = value.compareTo(other.value)
}
