/*
 * Holds one stored block as serializable data: its ids, the producer's sequence number, the ports,
 * the payload with its hash and the creation time.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Both ports default to zero, so encoded input that lacks them still decodes.
 */
@Serializable
data class ReplicatedStoredBlock(
    val blockId: BlockId,
    val channelId: ChannelId,
    val producerId: ProducerId,
    val producerSeq: Long,
    val messageId: BinaryData,
    val fromPort: UShort = 0u,
    val port: UShort = 0u,
    val payload: BinaryData,
    val payloadHash: BinaryData,
    val createdAtMs: Long,
)
