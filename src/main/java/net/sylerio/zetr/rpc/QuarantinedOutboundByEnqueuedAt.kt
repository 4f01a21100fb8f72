/*
 * Orders queued outbound blocks oldest first by enqueuedAtMs; equal timestamps compare as zero.
 */
package net.sylerio.zetr.rpc

import java.util.Comparator

import kotlin.comparisons.compareValues

private class QuarantinedOutboundByEnqueuedAt : Comparator<E2eQueuedOutboundBlock> {
    override fun compare(a: E2eQueuedOutboundBlock, b: E2eQueuedOutboundBlock): Int =
        compareValues(a.enqueuedAtMs, b.enqueuedAtMs)
}
