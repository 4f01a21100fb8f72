/*
 * Exposes membership records as a Kotlin Grouping keyed by each record's state, so eachCount or
 * fold can tally records per state.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.core.NodeMembershipRecord
import net.sylerio.zetr.bus.core.NodeMembershipState

class NodeMembershipGrouping(
    private val source: Iterable<NodeMembershipRecord>,
) : Grouping<NodeMembershipRecord, NodeMembershipState> {
    override fun sourceIterator(): Iterator<NodeMembershipRecord> = source.iterator()

    override fun keyOf(element: NodeMembershipRecord): NodeMembershipState = element.state
}
