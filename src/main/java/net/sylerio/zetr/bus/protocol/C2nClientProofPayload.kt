/*
 * Serializable record of a client's protocol version, ClientId, clientDhPublic bytes and hello
 * nonce.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class C2nClientProofPayload(
    @Unsigned val protocolVersion: Int,
    val clientId: ClientId,
    @Serializable(BinaryDataSerializer::class) val clientDhPublic: BinaryData,
    @Serializable(BinaryDataSerializer::class) val clientHelloNonce: BinaryData,
)
