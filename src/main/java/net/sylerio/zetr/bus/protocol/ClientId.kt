/*
 * Wraps BinaryData as an inline, serializable client identifier that also converts to a
 * PrincipalId or hex.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ClientId(val value: BinaryData) : Comparable<ClientId> {
    /**
     * Ordering comes entirely from BinaryData's own comparison.
     */
    override fun compareTo(other: ClientId): Int = value.compareTo(other.value)

    fun toPrincipalId(): PrincipalId = PrincipalId(value)

    fun toHex(): String = value.toHex()
}
