/*
 * Orders group messages oldest first by body createdAt, to sort a group's stored list after an
 * append.
 */
package net.sylerio.zetr.rpc

import selnero.GroupMessage

class ClientLocalDataStoreAppendMessageComparator<T> : Comparator<GroupMessage> {
    override fun compare(o1: GroupMessage, o2: GroupMessage): Int =
        compareValues(o1.body.createdAt,o2.body.createdAt)
}
