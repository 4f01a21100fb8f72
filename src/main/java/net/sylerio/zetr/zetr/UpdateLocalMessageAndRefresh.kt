/*
 * Overwrites a local message's text, then increments messageRefreshToken. The increment runs only
 * if updateLocalMessage returns without throwing.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import selnero.GroupId
import selnero.MessageId

internal suspend fun updateLocalMessageAndRefresh(
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
    text: String,
    messageRefreshToken: MutableState<Int>,
) {
    updateLocalMessage(session, groupId, messageId, text)
    messageRefreshToken.value += 1
}
