package net.sylerio.zetr.zetr

/**
 * Content-type selector that returns null for every group, whatever it holds.
 */
object GroupsListPaneNoContentType : (GroupSummary) -> Any? {
    override fun invoke(item: GroupSummary): Any? = null
}
