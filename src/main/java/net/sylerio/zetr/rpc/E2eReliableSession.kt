/*
 * Returns the session's reliable-queue metrics only when it implements
 * E2eReliableSessionDiagnostics, else null.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.ClientSession

suspend fun ClientSession.reliableQueueMetricsOrNull(): E2eReliableQueueMetricsSnapshot? =
    (this as? E2eReliableSessionDiagnostics)?.queueMetrics()
