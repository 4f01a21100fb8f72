package net.sylerio.zetr.zetr

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Clears the unread counter of the selected group while it is visible.
 */
internal fun markSelectedGroupSeen(
    selectedGroup: GroupSummary?,
    isSelectedGroupVisible: Boolean,
    groups: SnapshotStateList<GroupSummary>,
) {
    val selectedGroupId = selectedGroup?.id ?: return
    if (!isSelectedGroupVisible) return
    val idx = groups.indexOfFirst { it.id == selectedGroupId }
    // Assigning a copy back into the list is what notifies snapshot observers; an id no longer in
    // the list is skipped.
    if (idx >= 0) groups[idx] = groups[idx].copy(unreadCount = 0)
}
