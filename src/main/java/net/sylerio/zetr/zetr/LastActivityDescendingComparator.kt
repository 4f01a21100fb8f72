/*
 * Orders group summaries by lastActivityAt, newest first, by swapping the arguments.
 */
package net.sylerio.zetr.zetr

internal class LastActivityDescendingComparator : Comparator<GroupSummary> {
    override fun compare(
        a: GroupSummary,
        b: GroupSummary,
    ): Int = compareValues(b.lastActivityAt, a.lastActivityAt)
}
