/*
 * Serializable record of both sides' key-exchange public keys, hello nonces, client id and chosen
 * auth method, with an unsigned protocol version.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class C2nServerProofPayload(
    @Unsigned val protocolVersion: Int,
    val clientId: ClientId,
    val clientDhPublic: BinaryData,
    val clientHelloNonce: BinaryData,
    val serverDhPublic: BinaryData,
    val serverHelloNonce: BinaryData,
    val selectedAuthMethod: String,
)
