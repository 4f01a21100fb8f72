/*
 * Carries a snapshot of Long-valued admin transport figures for handshakes, rekeys, frame rejects,
 * queue overflows and probe timing in one serializable value.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * The annotation makes the kotlinx.serialization plugin generate a serializer, so the
 * reason-to-count map is encoded along with the scalar fields.
 */
@Serializable
data class AdminTransportMetrics(
    val handshakeSuccess: Long,
    val handshakeFailures: Long,
    val handshakeFailureReasons: Map<String, Long>,
    val sessionAuthFailures: Long,
    val frameDecryptFailures: Long,
    val reconnectAttempts: Long,
    val endpointDialFailures: Long,
    val rekeyAttempts: Long,
    val rekeySuccess: Long,
    val rekeyFailures: Long,
    val malformedFrames: Long,
    val frameLimitRejects: Long,
    val c2nAcceptQueueRejects: Long,
    val c2nFrameQueueOverflows: Long,
    val c2nOversizeFrames: Long,
    val c2nSessionLimitRejects: Long,
    val probeRttLastMs: Long,
    val probeTimeouts: Long,
)
