/*
 * Saves edited text for one local message, then bumps the shared refresh counter.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import selnero.GroupId
import selnero.MessageId

/**
 * Persists local message replacement and bumps refresh state after edit.
 */
suspend fun updateMessage(
    session: AuthenticatedSession,
    messageRefreshToken: MutableState<Int>,
    groupId: GroupId,
    messageId: MessageId,
    replacementText: String,
) {
    updateLocalMessage(session = session, groupId = groupId, messageId = messageId, replacementText = replacementText)
    // This runs whenever updateLocalMessage returns, since its result is not checked; an exception
    // from it skips the bump.
    messageRefreshToken.value = messageRefreshToken.value + 1
}
