/*
 * Deletes a group by passing the summary, session and UI state unchanged to
 * deleteGroupAndUpdateUi. It adds no checks of its own.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.GroupId

/**
 * This function and its delegate both suspend, so callers must invoke it from a coroutine.
 */
internal suspend fun deleteSelectedGroup(
    summary: GroupSummary,
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    singlePaneDetailVisible: MutableState<Boolean>,
) {
    deleteGroupAndUpdateUi(
        session = session,
        groups = groups,
        selectedGroupId = selectedGroupId,
        singlePaneDetailVisible = singlePaneDetailVisible,
        summary = summary,
    )
}
