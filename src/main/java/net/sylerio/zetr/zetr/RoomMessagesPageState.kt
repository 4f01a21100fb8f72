/*
 * Describes one loaded window of room messages and whether older ones remain.
 */
package net.sylerio.zetr.zetr

import selnero.MessageId

/**
 * totalCount defaults to the list size, and oldestLoadedMessageId defaults to the first message's
 * id, or null for an empty list.
 */
data class RoomMessagesPageState(
    val messages: List<RoomMessageSummary>,
    val totalCount: Int = messages.size,
    val hasOlderMessages: Boolean = false,
    val oldestLoadedMessageId: MessageId? = messages.firstOrNull()?.id,
)
