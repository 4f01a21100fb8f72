package net.sylerio.zetr.zetr

import selnero.MessageId

/** A locally created room message that is still pending. */
internal data class PendingRoomMessage(
    val localId: MessageId,
    val summary: RoomMessageSummary,
)
