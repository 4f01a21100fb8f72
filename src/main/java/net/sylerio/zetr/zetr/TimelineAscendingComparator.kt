/*
 * Orders group messages oldest first by the value timelineAt gives each.
 */
package net.sylerio.zetr.zetr

import selnero.GroupMessage

internal class TimelineAscendingComparator : Comparator<GroupMessage> {
    override fun compare(
        a: GroupMessage,
        b: GroupMessage,
    ): Int =
        compareValues(timelineAt(a), timelineAt(b))
}
