package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.GroupId

/**
 * Passes every argument through unchanged, including the selection and detail-visibility states
 * that deleteGroupAndUpdateUi receives.
 */
internal suspend fun deleteSelectedGroup(
    summary: GroupSummary,
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupIdDelegate: MutableState<GroupId?>,
    singlePaneDetailVisibleDelegate: MutableState<Boolean>,
) {
    deleteGroupAndUpdateUi(
        session = session,
        groups = groups,
        selectedGroupId = selectedGroupIdDelegate,
        singlePaneDetailVisible = singlePaneDetailVisibleDelegate,
        summary = summary,
    )
}
