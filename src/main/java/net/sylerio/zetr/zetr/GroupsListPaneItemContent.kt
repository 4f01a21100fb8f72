/*
 * Renders the group at a list index as a GroupListItem, marking it selected when its id matches
 * and forwarding clicks with that id.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import selnero.GroupId

internal class GroupsListPaneItemContent(
    private val items: List<GroupSummary>,
    private val selectedGroupId: GroupId?,
    private val onGroupClick: (GroupId) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val group = items[index]
        GroupListItem(
            summary = group,
            isSelected = selectedGroupId == group.id,
            onClick = { onGroupClick(group.id) },
        )
    }
}
