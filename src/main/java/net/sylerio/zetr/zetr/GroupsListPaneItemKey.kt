/*
 * Turns a list index into the key of the group stored there.
 */
package net.sylerio.zetr.zetr

class GroupsListPaneItemKey(
    private val key: (GroupSummary) -> Any,
    private val items: List<GroupSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
