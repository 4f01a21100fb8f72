/*
 * Exchanges length-prefixed binary frames with a peer over a TCP socket. A receive loop runs in
 * its own coroutine scope, reads each frame and puts it on a bounded queue that callers collect
 * through incoming, while send writes frames under a lock. The first read failure, protocol error
 * or queue overflow ends the loop and closes the connection. Closing marks the state CLOSED, ends
 * the incoming flow, closes the socket and cancels the scope.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readFully
import io.ktor.utils.io.readInt
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeInt

import java.io.EOFException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.sylerio.zetr.trace.ZetrTrace

internal class TcpC2nByteConnection(
    private val socket: Socket,
    selector: ActorSelectorManager,
    private val ingressLimits: C2nIngressLimits = C2nIngressLimits(),
    private val metrics: C2nIngressMetrics = NoopC2nIngressMetrics,
) : C2nByteConnection {
    /**
     * Runs the receive loop on the selector's context; cancelled by internalClose.
     */
    private val scope = CoroutineScope(SupervisorJob() + selector.coroutineContext)
    private val read: ByteReadChannel = socket.openReadChannel()
    private val write: ByteWriteChannel = socket.openWriteChannel(autoFlush = true)
    private val writeLock = Mutex()
    private val _state = MutableStateFlow(ConnectionState.CONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _state
    /**
     * Bounded queue between the receive loop and collectors of incoming; its capacity limits how
     * many unconsumed frames may pile up.
     */
    private val incomingFrames = Channel<BinaryData>(ingressLimits.perConnectionFrameQueueCapacity)
    override val incoming: Flow<BinaryData> = incomingFrames.receiveAsFlow()

    init {
        scope.launch {
            // Every failure, including end of stream when the peer disconnects, is swallowed here
            // so that internalClose always runs after the loop ends.
            runCatching { receiveLoop() }
            internalClose()
        }
    }

    // Each frame is written as a 4-byte length prefix followed by its bytes.
    override suspend fun send(frame: BinaryData) {
        ensureConnected()
        // The lock keeps one frame's prefix and body together when several coroutines send at
        // once.
        writeLock.withLock {
            write.writeInt(frame.size)
            write.writeFully(frame.toByteArray())
            write.flush()
        }
    }

    override suspend fun close() {
        internalClose()
    }

    @Throws(EOFException::class)
    private suspend fun receiveLoop() {
        while (true) {
            val size = read.readInt()
            if (size < 0) {
                throw IllegalArgumentException("invalid c2n frame size: $size")
            }
            // With maxFrameBytes 1024, a size of 1025 records the metric, then the require below
            // throws and the connection closes.
            if (size > ingressLimits.maxFrameBytes) {
                metrics.recordFrameTooLarge()
            }
            require(size <= ingressLimits.maxFrameBytes) {
                "c2n tcp frame exceeds ${ingressLimits.maxFrameBytes} bytes"
            }
            val buffer = ByteArray(size)
            read.readFully(buffer)
            // trySend never suspends; with capacity 2, a third frame arriving before any is
            // collected fails here and closes the connection instead of stalling reads.
            if (!incomingFrames.trySend(BinaryData.of(buffer)).isSuccess) {
                metrics.recordFrameQueueOverflow()
                ZetrTrace.log(
                    "c2n-transport",
                    "tcp incoming queue overflow capacity=${ingressLimits.perConnectionFrameQueueCapacity}"
                )
                error("c2n tcp incoming queue overflow")
            }
        }
    }

    private suspend fun internalClose() {
        // Makes repeated or concurrent close calls return early once the state is CLOSED.
        if (_state.value == ConnectionState.CLOSED) return
        _state.value = ConnectionState.CLOSED
        // Collectors still receive frames already queued, then incoming completes.
        incomingFrames.close()
        runCatching { socket.close() }
        scope.cancel()
    }

    private fun ensureConnected() {
        if (_state.value != ConnectionState.CONNECTED) {
            throw ConnectionUnavailableException("connection is not available: ${_state.value}")
        }
    }
}
