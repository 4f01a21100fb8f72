package net.sylerio.zetr.bus.protocol

import io.ktor.websocket.WebSocketSession

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Accept-side provider for WebSocket transport.
 *
 * Sessions passed to [accept] are wrapped into [C2nByteConnection]s and
 * published on [incomingConnections]; when the accept queue is full the
 * connection is closed and rejected.
 */
class C2nWebSocketConnectionProvider(
    private val mode: C2nWebSocketMode = C2nWebSocketMode.BINARY,
    private val ingressLimits: C2nIngressLimits = C2nIngressLimits(),
    private val metrics: C2nIngressMetrics = NoopC2nIngressMetrics,
) : C2nConnectionProvider {

    private val incoming: Channel<C2nByteConnection> = Channel(ingressLimits.acceptQueueCapacity)

    override val incomingConnections: Flow<C2nByteConnection> = incoming.receiveAsFlow()

    suspend fun accept(session: WebSocketSession): Boolean {
        val connection = WebSocketC2nByteConnection(
            session = session,
            mode = mode,
            ingressLimits = ingressLimits,
            metrics = metrics,
        )
        // trySend never suspends. When acceptQueueCapacity connections are already waiting, or the
        // channel is closed, the new connection is rejected at once instead of making the caller
        // wait.
        val result = incoming.trySend(connection)
        if (result.isFailure) {
            metrics.recordAcceptQueueReject()
            // Close errors are swallowed, so a rejected accept returns false instead of throwing.
            runCatching { connection.close() }
            return false
        }
        return true
    }

    /**
     * Closing the channel ends incomingConnections for collectors. Later accept calls fail trySend
     * and reject.
     */
    suspend fun close() {
        incoming.close()
    }
}
