/*
 * Wraps binary data in a serializable inline value class that can be sorted.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class EntitlementId(val value: @Serializable(with = BinaryDataSerializer::class) BinaryData): Comparable<EntitlementId> {
    /**
     * Ordering delegates entirely to BinaryData.compareTo, so ids sort exactly as their raw values
     * do.
     */
    override fun compareTo(other: EntitlementId): Int = value.compareTo(other.value)

}
