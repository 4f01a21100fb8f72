package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Replicated state of a shared cursor: the [cursor] position of the consumer [consumerId].
 */
@Serializable
data class ReplicatedSharedCursor(
    val consumerId: ConsumerId,
    val cursor: CursorVector,
)
