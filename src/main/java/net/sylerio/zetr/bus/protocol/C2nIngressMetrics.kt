/*
 * Callback hooks counting each kind of rejected or overflowing ingress event.
 */
package net.sylerio.zetr.bus.protocol

interface C2nIngressMetrics {
    fun recordAcceptQueueReject()
    fun recordFrameQueueOverflow()
    fun recordFrameTooLarge()
    fun recordSessionLimitReject()
}
