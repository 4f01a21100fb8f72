/*
 * Maps a list index to the content type of the group at that index.
 */
package net.sylerio.zetr.zetr

class GroupsListPaneItemContentType(
    private val contentType: (GroupSummary) -> Any?,
    private val items: List<GroupSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
