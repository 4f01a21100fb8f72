/*
 * Serializable description of where to reach a node and which public keys it holds.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class NodeEndpoint(
    val nodeId: NodeId,
    val host: String,
    @Unsigned val port: Int,
    val transportProfileId: String,
    val signingPublicKey: BinaryData,
    val encryptionPublicKey: BinaryData
) {
    init {
        // A mismatch throws IllegalArgumentException, so the node's identity is always its signing
        // public key.
        require(nodeId.value == signingPublicKey) { "nodeId must equal signingPublicKey bytes" }
    }
}
