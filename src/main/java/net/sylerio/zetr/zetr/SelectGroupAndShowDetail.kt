/*
 * Callable object that opens a group's detail. It records the selected id, closes the info and
 * new-group panels, and sets singlePaneDetailVisible to true.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import selnero.GroupId

internal class SelectGroupAndShowDetail(
    private val selectedGroupId: MutableState<GroupId?>,
    private val infoOpen: MutableState<Boolean>,
    private val newGroupOpen: MutableState<Boolean>,
    private val singlePaneDetailVisible: MutableState<Boolean>,
) : (GroupId) -> Unit {
    override fun invoke(groupId: GroupId) {
        selectedGroupId.value = groupId
        infoOpen.value = false
        newGroupOpen.value = false
        singlePaneDetailVisible.value = true
    }
}
