/*
 * Serializable record of a group message waiting to be delivered, tracking the recipients still
 * pending, an optional page index, when it was queued, and retry and failure bookkeeping.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage

@Serializable
data class QueuedGroupMessage(
    val message: GroupMessage,
    val pendingRecipientIds: List<PrincipalId> = emptyList(),
    val messagePageIndex: Long? = null,
    val queuedAtMs: Long = Clock.System.now().toEpochMilliseconds(),
    @Unsigned val retryCount: Int = 0,
    val lastAttemptAtMs: Long? = null,
    val lastFailureReason: String? = null,
)
