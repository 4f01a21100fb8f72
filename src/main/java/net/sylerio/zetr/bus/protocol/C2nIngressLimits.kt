/*
 * Sizing limits for ingress queues and frames; maxFrameBytes defaults to 1024 * 1024 = 1,048,576
 * bytes.
 */
package net.sylerio.zetr.bus.protocol

data class C2nIngressLimits(
    val acceptQueueCapacity: Int = 128,
    val perConnectionFrameQueueCapacity: Int = 32,
    val maxFrameBytes: Int = 1024 * 1024,
) {
    /**
     * Rejects zero or negative values with IllegalArgumentException at construction.
     */
    init {
        require(acceptQueueCapacity > 0) { "acceptQueueCapacity must be > 0" }
        require(perConnectionFrameQueueCapacity > 0) { "perConnectionFrameQueueCapacity must be > 0" }
        require(maxFrameBytes > 0) { "maxFrameBytes must be > 0" }
    }
}
