package net.sylerio.zetr.bus.protocol

import io.ktor.websocket.WebSocketSession

/**
 * Outbound WebSocket connection driver.
 *
 * The driver relies on an injected [connectSession] hook that returns
 * a ready [WebSocketSession].
 *
 * Typical platform wiring should open the socket from endpoint URL and then pass
 * that session here.
 */
class C2nWebSocketConnectionDriver(
    private val mode: C2nWebSocketMode = C2nWebSocketMode.BINARY,
    private val ingressLimits: C2nIngressLimits = C2nIngressLimits(),
    private val metrics: C2nIngressMetrics = NoopC2nIngressMetrics,
    private val connectSession: suspend (C2nEndpoint) -> WebSocketSession,
) : C2nConnectionDriver {

    /**
     * Each call opens a fresh session through the hook. Errors thrown by the hook reach the
     * caller, and no connection is built in that case.
     */
    override suspend fun connect(endpoint: C2nEndpoint): C2nByteConnection {
        val session = connectSession(endpoint)
        return WebSocketC2nByteConnection(
            session = session,
            mode = mode,
            ingressLimits = ingressLimits,
            metrics = metrics,
        )
    }
}
