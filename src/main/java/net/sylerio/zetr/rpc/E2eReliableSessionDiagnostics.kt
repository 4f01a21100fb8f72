package net.sylerio.zetr.rpc

/**
 * Optional diagnostics extension for reliable E2E sessions.
 *
 * This keeps the main [net.sylerio.zetr.bus.protocol.ClientSession] interface small while letting app/UI code read quarantined outbound blocks
 * from session implementations that expose them.
 */
interface E2eReliableSessionDiagnostics {
    /**
     * Lists outbound blocks held in quarantine; an empty list means none are held.
     */
    suspend fun listQuarantined(): List<E2eQueuedOutboundBlock>
    suspend fun queueMetrics(): E2eReliableQueueMetricsSnapshot
}
