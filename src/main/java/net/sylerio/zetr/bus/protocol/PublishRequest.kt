/*
 * Serializable publish request naming the channel, the producer, that producer's sequence number
 * and a payload hash; its constructor is private to the class.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PublishRequest private constructor(
    val channelId: ChannelId,
    val producerId: ProducerId,
    val producerSeq: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val payloadHash: BinaryData
)
