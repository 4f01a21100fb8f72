package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.GroupId

/**
 * Deletes a group room and updates current UI state.
 */
internal suspend fun deleteGroupAndRefresh(
    summary: GroupSummary,
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    singlePaneDetailVisible: MutableState<Boolean>,
): Unit = deleteGroupAndUpdateUi(
    session = session,
    groups = groups,
    selectedGroupId = selectedGroupId,
    singlePaneDetailVisible = singlePaneDetailVisible,
    summary = summary,
)
