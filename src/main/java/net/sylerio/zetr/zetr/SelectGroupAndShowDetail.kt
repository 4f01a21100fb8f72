package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import selnero.GroupId

internal class SelectGroupAndShowDetail(
    private val selectedGroupIdDelegate: MutableState<GroupId?>,
    private val infoOpenDelegate: MutableState<Boolean>,
    private val newGroupOpenDelegate: MutableState<Boolean>,
    private val singlePaneDetailVisibleDelegate: MutableState<Boolean>,
) : (GroupId) -> Unit {
    /**
     * Selecting a group always closes the info and new-group panels before the detail pane is
     * shown.
     */
    override fun invoke(groupId: GroupId) {
        selectedGroupIdDelegate.value = groupId
        infoOpenDelegate.value = false
        newGroupOpenDelegate.value = false
        singlePaneDetailVisibleDelegate.value = true
    }
}
