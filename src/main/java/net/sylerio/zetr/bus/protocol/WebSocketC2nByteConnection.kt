/*
 * Adapts a Ktor WebSocket session into a C2nByteConnection that carries BinaryData frames, either
 * as binary frames or as base64url text depending on mode. A coroutine started at construction
 * reads session frames, checks each one against ingressLimits.maxFrameBytes, and puts accepted
 * payloads into a bounded channel that is exposed as the incoming flow. When that loop ends or
 * throws, internalClose runs. internalClose is the shared shutdown path for both the reader and
 * close(). Sends are serialized by a mutex and refused once connectionState is no longer
 * CONNECTED.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.mp_tools.decodeBase64Url
import net.sylerio.mp_tools.encodeToBase64Url

class WebSocketC2nByteConnection(
    private val session: WebSocketSession,
    private val mode: C2nWebSocketMode = C2nWebSocketMode.BINARY,
    private val ingressLimits: C2nIngressLimits = C2nIngressLimits(),
    private val metrics: C2nIngressMetrics = NoopC2nIngressMetrics,
) : C2nByteConnection {
    /**
     * Cancelled by internalClose, which also stops the reader coroutine if it is still waiting.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState
    /**
     * When the queue is full, enqueueIncoming suspends the reader, so no further session frames
     * are read until a collector takes one.
     */
    private val incomingFrames = Channel<BinaryData>(capacity = ingressLimits.perConnectionFrameQueueCapacity)

    /**
     * Each frame goes to only one collector, and the flow completes once the channel is closed and
     * drained.
     */
    override val incoming: Flow<BinaryData> = incomingFrames.receiveAsFlow()

    private val sendLock = Mutex()

    init {
        scope.launch {
            // Errors are swallowed here, including the require failures for oversized frames, so
            // every way the loop can end leads to the same close.
            runCatching { receiveLoop() }
            internalClose()
        }
    }

    override suspend fun send(frame: BinaryData) {
        ensureConnected()
        // Keeps concurrent callers from interleaving their session.send calls.
        sendLock.withLock {
            when (mode) {
                C2nWebSocketMode.BINARY -> {
                    session.send(Frame.Binary(fin = true, data = frame.toByteArray()))
                }

                C2nWebSocketMode.TEXT_BASE64 -> {
                    session.send(Frame.Text(encodeToBase64Url(frame.toByteArray())))
                }
            }
        }
    }

    override suspend fun close() {
        internalClose()
    }

    private suspend fun receiveLoop() {
        while (true) {
            val frame = try {
                session.incoming.receive()
            } catch (_: ClosedReceiveChannelException) {
                return
            }

            when (frame) {
                is Frame.Binary -> {
                    // Frames whose type does not match the mode are dropped without a reply.
                    if (mode == C2nWebSocketMode.BINARY) {
                        val bytes = frame.readBytes()
                        if (bytes.size > ingressLimits.maxFrameBytes) {
                            metrics.recordFrameTooLarge()
                        }
                        // An oversized frame is first counted in metrics; then this throws
                        // IllegalArgumentException, which ends the loop and closes the connection.
                        require(bytes.size <= ingressLimits.maxFrameBytes) {
                            "c2n websocket frame exceeds ${ingressLimits.maxFrameBytes} bytes"
                        }
                        enqueueIncoming(BinaryData.of(bytes))
                    }
                }

                is Frame.Text -> {
                    if (mode == C2nWebSocketMode.TEXT_BASE64) {
                        val text = frame.readText()
                        // The size is checked from the text length before decoding, so oversized
                        // text is never decoded.
                        if (decodedBase64Size(text) > ingressLimits.maxFrameBytes) {
                            metrics.recordFrameTooLarge()
                        }
                        require(decodedBase64Size(text) <= ingressLimits.maxFrameBytes) {
                            "c2n websocket frame exceeds ${ingressLimits.maxFrameBytes} bytes"
                        }
                        val bytes = decodeBase64Url(text)
                        // The estimate is checked again against the actual decoded length.
                        if (bytes.size > ingressLimits.maxFrameBytes) {
                            metrics.recordFrameTooLarge()
                        }
                        require(bytes.size <= ingressLimits.maxFrameBytes) {
                            "c2n websocket frame exceeds ${ingressLimits.maxFrameBytes} bytes"
                        }
                        enqueueIncoming(BinaryData.of(bytes))
                    }
                }

                is Frame.Close -> return
                else -> {}
            }
        }
    }

    private suspend fun internalClose() {
        // Makes repeated calls return without doing anything.
        if (_connectionState.value == ConnectionState.CLOSED) return
        _connectionState.value = ConnectionState.CLOSED
        // Collectors still receive frames that are already buffered, and then their flow
        // completes.
        incomingFrames.close()
        // Failures while closing the session are ignored, so the scope is still cancelled.
        runCatching { session.close() }
        scope.cancel()
    }

    private fun ensureConnected() {
        if (_connectionState.value != ConnectionState.CONNECTED) {
            throw ConnectionUnavailableException("connection is not available: ${_connectionState.value}")
        }
    }

    private suspend fun enqueueIncoming(frame: BinaryData) {
        incomingFrames.send(frame)
    }

    // Estimates the decoded size of a padded base64 string without decoding it.
    private fun decodedBase64Size(encoded: String): Int {
        val trimmed = encoded.trimEnd('=')
        // Each 4 characters encode 3 bytes, minus one per '=' pad; for example, 8 characters
        // ending in "==" give 2*3-2 = 4.
        return (encoded.length / 4) * 3 - (encoded.length - trimmed.length)
    }
}
