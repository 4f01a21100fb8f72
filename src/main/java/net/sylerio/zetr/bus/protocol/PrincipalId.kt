/*
 * Wraps binary data as an inline, serializable principal identifier whose ordering and hex text
 * both come straight from that data.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Principal ID, ordered by its binary value. */
@JvmInline
@Serializable
public value class PrincipalId(public val value: BinaryData): Comparable<PrincipalId> {
    fun toHex(): String = value.toHex()

    override fun compareTo(other: PrincipalId): Int {
        return value.compareTo(other.value)
    }

}
