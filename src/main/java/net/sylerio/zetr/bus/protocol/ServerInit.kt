package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * ServerInit carries the responder's Diffie-Hellman public key,
 * the responder's nonce and the responder's signature.
 */
@Serializable
internal data class ServerInit(
    /** NodeId of the responder sending ServerInit. */
    val responderNodeId: NodeId,

    /** Responder's Diffie-Hellman public key. */
    val serverDhPublic: BinaryData,

    /** Nonce contributed by the responder. */
    val nonceB: BinaryData,

    /** Responder's signature. */
    val signatureB: BinaryData,
)
