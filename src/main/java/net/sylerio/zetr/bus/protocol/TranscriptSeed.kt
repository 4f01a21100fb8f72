/*
 * Serializable record holding a ClientInit plus the server's node id, DH public value and nonce.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class TranscriptSeed(
    val initA: ClientInit,
    val serverNodeId: NodeId,
    val serverDhPublic: BinaryData,
    val nonceB: BinaryData,
)
