/*
 * Keeps one long-lived client-to-node session available to callers by reconnecting in the
 * background after failures. A loop launched at construction connects through the optional factory
 * or the regular connect. It waits briefly for the new session to stay CONNECTED, stores it in the
 * mutex-guarded session field, and forwards its incoming blocks into an unbounded channel until
 * that stream ends or fails. It then clears the field, closes that session and retries after
 * reconnectDelayMs. publish and commit poll for a stored connected session, while close stops the
 * loop, closes the held session and the channel, and leaves the state CLOSED.
 */
package net.sylerio.zetr.bus.protocol

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.trace.ZetrTrace

class AutoReconnectC2nClientSession(
    private val scope: CoroutineScope,
    private val delegateFactory: suspend () -> C2nByteConnection,
    private val expectedNodeSigningKey: BinaryData,
    private val clientSigningKey: SigningSecretKey,
    private val requesterEndpoint: BinaryData? = null,
    private val sessionFactory: (suspend () -> C2nClientSession?)? = null,
    private val reconnectDelayMs: Long = 300,
) : AuthenticatedClientSession {
    /**
     * The client id and principal id are built from the same verifying-key bytes of the signing
     * key.
     */
    override val clientId: ClientId = ClientId(BinaryData.of(clientSigningKey.verifyingKey.keyBytes))
    override val authenticationPrincipalId: PrincipalId = PrincipalId(clientId.value)
    override val authenticationSigningKey: SigningSecretKey = clientSigningKey

    /**
     * Becomes CONNECTED only after a session passes the settle check and is stored, DISCONNECTED
     * after each failed or ended attempt, and CLOSED only through close.
     */
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _state

    /**
     * Unlimited capacity keeps send in the run loop from suspending on a slow consumer, so blocks
     * from consecutive sessions queue in order; receiveAsFlow gives each block to only one
     * collector.
     */
    private val incomingChannel = Channel<DeliveredClientBlock>(Channel.UNLIMITED)
    override val incoming: Flow<DeliveredClientBlock> = incomingChannel.receiveAsFlow()

    /**
     * Guards the session field; close and forceReconnect also close the held session while holding
     * it.
     */
    private val sessionLock = Mutex()
    private var session: C2nClientSession? = null
    private var closed = false

    /**
     * Runs as soon as the object is built and leaves the loop once closed is set or the scope
     * stops being active.
     */
    private val runner = scope.launch {
        while (scope.isActive && !closed) {
            trace("run-loop connect-start")
            val connected = runCatching {
                withTimeout(CONNECT_ATTEMPT_TIMEOUT_MS) {
                    // If sessionFactory is missing or returns null, the regular connect is used. A
                    // timeout or failure becomes null and leads to a delayed retry.
                    sessionFactory?.invoke() ?: C2nClientSession.connect(
                        scope = scope,
                        connection = delegateFactory(),
                        clientSigningKey = clientSigningKey,
                        expectedNodeSigningKey = expectedNodeSigningKey,
                        endpointId = requesterEndpoint
                    )
                }
            }.onFailure {
                trace("run-loop connect-failed error=${it.message}")
            }.getOrNull()
            if (connected == null) {
                _state.value = ConnectionState.DISCONNECTED
                delay(reconnectDelayMs)
                continue
            }
            // let a freshly connected session settle before handing it out
            delay(ACTIVE_SESSION_STABILIZE_MS)
            yield()
            // A session that dropped during the settle delay is closed here and never stored, so
            // awaitSession cannot hand it out.
            if (connected.connectionState.value != ConnectionState.CONNECTED) {
                trace("run-loop unstable state=${connected.connectionState.value}")
                runCatching { connected.close() }
                _state.value = ConnectionState.DISCONNECTED
                delay(reconnectDelayMs)
                continue
            }
            sessionLock.withLock { session = connected }
            _state.value = ConnectionState.CONNECTED
            trace("run-loop connected")
            try {
                // Holds the loop on this one session; it moves on only when the incoming flow
                // completes or throws.
                connected.incoming.collect { incomingChannel.send(it) }
                trace("run-loop incoming-completed")
            } catch (error: Throwable) {
                trace("run-loop incoming-failed error=${error.message}")
            } finally {
                sessionLock.withLock {
                    // The identity check leaves the field alone if forceReconnect has already
                    // cleared it.
                    if (session === connected) session = null
                }
                runCatching { connected.close() }
                // After close the state stays CLOSED instead of being reset to DISCONNECTED.
                if (!closed) _state.value = ConnectionState.DISCONNECTED
                delay(reconnectDelayMs)
            }
        }
    }

    override suspend fun publish(block: ClientBlock): BlockId {
        // Two attempts: after a non-protocol failure on the first, a session that is still stored
        // and CONNECTED is forced to reconnect, otherwise the code just waits. The second attempt
        // then waits for a fresh session, and no session within the wait skips to the next
        // attempt.
        repeat(2) { attempt ->
            val current = awaitSession() ?: return@repeat
            try {
                return current.publish(block)
            } catch (error: CancellationException) {
                throw error
            } catch (error: C2nProtocolException) {
                // protocol rejections are final and never retried
                trace("publish rejected error=${error.message}")
                throw error
            } catch (error: Throwable) {
                val stillCurrent = sessionLock.withLock { session === current }
                val sessionStillConnected = stillCurrent &&
                    current.connectionState.value == ConnectionState.CONNECTED
                if (attempt == 0 && sessionStillConnected) {
                    trace("publish failed attempt=$attempt forcing-reconnect")
                    forceReconnect()
                } else if (attempt == 0) {
                    trace("publish failed attempt=$attempt waiting-for-reconnect")
                }
            }
        }
        // Reached when neither attempt got a session or both failed; the message carries the
        // current state.
        throw ConnectionUnavailableException("connection is not available: ${_state.value}")
    }

    /**
     * Unlike publish, commit waits for a session once and lets any failure propagate without a
     * retry.
     */
    override suspend fun commit(blockId: BlockId) {
        (awaitSession() ?: throw ConnectionUnavailableException("connection is not available: ${_state.value}"))
            .commit(blockId)
    }

    override suspend fun close() {
        // The closed flag makes a second call return at once.
        if (closed) return
        closed = true
        _state.value = ConnectionState.CLOSED
        // Joining the loop before taking the lock ensures no new session is stored after the field
        // is cleared below.
        runner.cancelAndJoin()
        sessionLock.withLock {
            session?.close()
            session = null
        }
        incomingChannel.close()
    }

    /**
     * Polls every 25 ms for a stored session whose own state is CONNECTED, and returns null on
     * timeout (10 s by default), after close, or once the state is CLOSED; for example, a
     * reconnect taking 400 ms is seen after about 16 polls.
     */
    private suspend fun awaitSession(timeoutMs: Long = AWAIT_SESSION_TIMEOUT_MS): C2nClientSession? {
        return withTimeoutOrNull(timeoutMs) {
            while (!closed) {
                val current = sessionLock.withLock { session }
                if (current?.connectionState?.value == ConnectionState.CONNECTED) return@withTimeoutOrNull current
                if (_state.value == ConnectionState.CLOSED) return@withTimeoutOrNull null
                delay(25)
            }
            null
        }
    }

    /**
     * Closes and clears the held session so awaitSession stops returning it, and returns without
     * changing the state when none is held.
     */
    suspend fun forceReconnect() {
        sessionLock.withLock {
            val current = session ?: return
            trace("force-reconnect")
            runCatching { current.close() }
            session = null
        }
        _state.value = ConnectionState.DISCONNECTED
    }

    private fun trace(message: String) {
        // Tags each message with the first 8 hex characters of the client id.
        ZetrTrace.log("c2n-auto-reconnect", "client=${clientId.toHex().take(8)} $message")
    }

    private companion object {
        /**
         * Length of the pause before a fresh session's state is checked.
         */
        const val ACTIVE_SESSION_STABILIZE_MS = 100L
        const val AWAIT_SESSION_TIMEOUT_MS = 10_000L
        const val CONNECT_ATTEMPT_TIMEOUT_MS = 10_000L
    }
}
