/*
 * Wraps the suspending retry in a plain click callback by launching it on the given scope, so the
 * click returns at once.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import selnero.GroupId
import selnero.MessageId

internal fun RetryMessageAction(
    scope: CoroutineScope,
    onRetryMessage: suspend (GroupId, MessageId) -> Unit,
    group: GroupSummary,
    message: RoomMessageSummary,
): () -> Unit = retry@{
    scope.launch {
        retryMessage(onRetryMessage = onRetryMessage, group = group, message = message)
    }
}
