package net.sylerio.zetr.zetr

/**
 * Key selector that returns null for every group, whatever it holds.
 */
object GroupsListPaneNoKey : (GroupSummary) -> Any? {
    override fun invoke(item: GroupSummary): Any? = null
}
