/*
 * Holds three Long counters together as one serializable value.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminRuntimeMetrics(
    val activeSessions: Long,
    val inMemoryCacheSize: Long,
    val channelCount: Long,
)
