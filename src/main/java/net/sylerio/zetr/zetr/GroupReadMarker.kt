/*
 * Marks the selected group's messages read through the session, using selection and visibility
 * state captured at construction.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope

internal class GroupReadMarker(
    private val selectedGroup: GroupSummary?,
    private val isSelectedGroupVisible: Boolean,
    private val selectedGroupHasUnreadMessages: Boolean,
    private val session: AuthenticatedSession,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Returns early when nothing is selected, hidden, or already read.
        val selectedId = selectedGroup?.id ?: return
        if (!isSelectedGroupVisible) return
        if (!selectedGroupHasUnreadMessages) return

        // The trace shows only the first eight hex characters.
        traceHomeUi("group-read start id=${selectedId.toHex().take(8)}")
        markGroupMessagesRead(session, selectedId)
    }
}
