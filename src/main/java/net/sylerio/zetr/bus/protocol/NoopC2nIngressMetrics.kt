/*
 * Implements C2nIngressMetrics with empty methods, so each rejection, overflow or oversize event
 * is discarded.
 */
package net.sylerio.zetr.bus.protocol

object NoopC2nIngressMetrics : C2nIngressMetrics {
    override fun recordSessionLimitReject() {}

    override fun recordAcceptQueueReject() {}

    override fun recordFrameQueueOverflow() {}

    override fun recordFrameTooLarge() {}
}
