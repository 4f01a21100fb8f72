/*
 * Orders group messages oldest first by body createdAt; the stable sort keeps messages with equal
 * times in merge order.
 */
package net.sylerio.zetr.rpc

import selnero.GroupMessage

class ClientLocalDataStoreMergeMessagesComparator<T> : Comparator<GroupMessage> {
    override fun compare(o1: GroupMessage, o2: GroupMessage): Int =
        compareValues(o1.body.createdAt, o2.body.createdAt)
}
