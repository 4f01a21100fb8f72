/*
 * Sorts queued outbound blocks by enqueuedAtMs ascending, earliest first; blocks with equal
 * timestamps compare equal.
 */
package net.sylerio.zetr.rpc

import java.util.Comparator

import kotlin.comparisons.compareValues

private class PersistLockedByEnqueuedAt2 : Comparator<E2eQueuedOutboundBlock> {
                override fun compare(a: E2eQueuedOutboundBlock, b: E2eQueuedOutboundBlock): Int =
                    compareValues(a.enqueuedAtMs, b.enqueuedAtMs)
            }
