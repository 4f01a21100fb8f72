package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * `C2nClientHello` — the hello message sent by the client.
 *
 * A client that has neither proof nor padding sends `clientProofSealed = null`
 * and `padding = EMPTY`.
 *
 * - [protocolVersion]: protocol version, encoded unsigned; 1 by default.
 * - [clientDhPublic]: public DH key of the client.
 * - [helloNonce]: nonce of this hello.
 * - [authMethods]: list of client-supported authentication methods.
 * - [clientProofSealed]: sealed client proof; null when absent.
 * - [padding]: filler bytes; empty by default.
 */
@Serializable
data class C2nClientHello(
    @Unsigned
    val protocolVersion: Int = 1,
    val clientId: ClientId,
    val clientDhPublic: BinaryData,
    val helloNonce: BinaryData,
    val authMethods: List<String>,
    val clientProofSealed: BinaryData? = null,
    val padding: BinaryData = BinaryData.EMPTY,
    /**
     * Optional endpoint id; null when not set.
     */
    val endpointId: BinaryData? = null,
)
