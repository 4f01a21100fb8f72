/*
 * Wraps binary data as a serializable block identifier that can render itself as hex.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class BlockId(public val value: BinaryData) {
    fun toHex(): String = value.toHex()
}
