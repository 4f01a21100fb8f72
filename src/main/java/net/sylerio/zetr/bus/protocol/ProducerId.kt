/*
 * Wraps a producer's binary identifier as a serializable inline value whose ordering comes
 * entirely from comparing the wrapped BinaryData.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Opaque identifier of a message producer.
 */
@Serializable
@JvmInline
value class ProducerId(@Serializable(with = BinaryDataSerializer::class) val value: BinaryData) : Comparable<ProducerId> {
    override fun compareTo(other: ProducerId): Int {
        return value.compareTo(other.value)
    }
}
