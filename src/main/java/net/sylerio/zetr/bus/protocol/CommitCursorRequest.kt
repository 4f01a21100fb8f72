/*
 * Serializable request pairing channel, consumer, scope, endpoint and session identifiers with a
 * cursor vector to commit.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CommitCursorRequest(
    val channelId: ChannelId,
    val consumerId: ConsumerId,
    val scope: ConsumerScope,
    val endpointId: BinaryData,
    val sessionId: BinaryData,
    val cursor: CursorVector,
)
