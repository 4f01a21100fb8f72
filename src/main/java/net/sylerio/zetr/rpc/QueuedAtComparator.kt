/*
 * Orders queued group messages by queue time, earliest first.
 */
package net.sylerio.zetr.rpc

import kotlin.comparisons.compareValues

internal val QueuedAtComparator = Comparator<QueuedGroupMessage> { a, b -> compareValues(a.queuedAtMs, b.queuedAtMs) }
