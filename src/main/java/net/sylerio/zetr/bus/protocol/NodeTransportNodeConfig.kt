/*
 * Bundles a node's signing and decryption secret keys with the public key bytes derived from them,
 * and ties the node id to the signing key.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.SigningSecretKey

data class NodeTransportNodeConfig(
    val signingSecretKey: SigningSecretKey,
    val decryptionSecretKey: DecryptingSecretKey,
    val nodeId: NodeId = NodeId.fromSigningKey(signingSecretKey),
    val publicEndpointFactory: (localPort: Int) -> NodeEndpoint,
) {
    val signingPublicKey: BinaryData = BinaryData.of(signingSecretKey.verifyingKey.keyBytes)
    val encryptionPublicKey: BinaryData = BinaryData.of(decryptionSecretKey.publicKey.keyBytes)

    init {
        // An explicitly passed nodeId must equal one built from the signing public key bytes, or
        // construction throws IllegalArgumentException.
        require(nodeId == NodeId(signingPublicKey)) { "nodeId must equal signing public key bytes" }
    }
}
