/*
 * Wraps a node's public verifying-key bytes as an ordered, serializable identifier. Both factories
 * build it from those bytes, and ordering follows BinaryData's comparison.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline
import net.sylerio.crypto2.SigningSecretKey

@Serializable
@JvmInline
value class NodeId(val value: BinaryData) : Comparable<NodeId> {
    override fun compareTo(other: NodeId): Int = value.compareTo(other.value)

    companion object {
        fun fromSigningKey(signingKey: SigningSecretKey): NodeId =
            NodeId(BinaryData.of(signingKey.verifyingKey.keyBytes))

        fun fromVerifyingKeyBytes(verifyingKey: BinaryData): NodeId =
            NodeId(verifyingKey)
    }
}
