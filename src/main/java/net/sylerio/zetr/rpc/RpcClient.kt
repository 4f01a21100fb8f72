/*
 * Runs request/response RPC over one port that the client session opens on first use. exec and
 * execSigned go through execOnce, which picks a serial and registers a WaitHandle under sendOrder.
 * It then sends the invocation and suspends on the handle's deferred. IncomingBlockCollector
 * completes that deferred from the incoming pump when a matching reply passes sender and signature
 * checks. The waitHandles map is touched only under the access mutex, by execOnce, the collector,
 * failPending and close. The connection watcher fails every pending request when the transport
 * drops, and close stops both background coroutines before cancelling what is left.
 */
package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.mp_tools.globalDefer
import net.sylerio.mp_tools.globalLaunch
import net.sylerio.zetr.bus.protocol.AuthenticatedClientSession
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientPortConnection
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.PortIncomingBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.open
import net.sylerio.zetr.bus.protocol.toBinaryData
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Multiplexed, authenticated RPC client over an opened [ClientSession].
 *
 * One [RpcClient] manages request serial allocation, response matching,
 * timeout handling, optional signing/verification, and structured error decoding.
 */
class RpcClient(
    val clientSession: ClientSession,
    val remoteId: PrincipalId,
    /** Expected identity used to verify signed responses from [remoteId]. */
    private val expectedSignerId: PrincipalId = remoteId,
    /** Logical server-side path/port where requests are dispatched. */
    val remotePort: UShort,
    /** Timeout for a single request/response exchange. */
    private val maxWait: Duration = 50.seconds,
    /**
     * Automatic retry policy for "server-busy" rejections.
     */
    private val serverBusyRetryCount: Int = 3,
    private val serverBusyRetryDelay: Duration = 750.milliseconds,
    /** Enables signed invocation mode for this client. */
    private val useAuthentication: Boolean = false,
    /** Explicit signer key to use when [useAuthentication] is true. */
    private val signingKey: SigningSecretKey? = null,
) {
    /**
     * expectedSignerId is always remoteId here, and every other setting is taken from config.
     */
    constructor(
        clientSession: ClientSession,
        remoteId: PrincipalId,
        remotePort: UShort,
        config: RpcClientConfig,
    ) : this(
        clientSession = clientSession,
        remoteId = remoteId,
        expectedSignerId = remoteId,
        remotePort = remotePort,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
        useAuthentication = config.useAuthentication,
        signingKey = config.signingKey,
    )

    /**
     * Captured under access so that the signature checks can run after the lock is released while
     * still holding the matched handle and message.
     */
    private data class PendingResult(val serial: UInt, val handle: WaitHandle, val result: DecodedRpcMessage<Command.Result>)

    /**
     * requireSignedResponse is fixed per call when the request is built, so one client can hold
     * waiters that do and do not require signing at the same time.
     */
    private data class WaitHandle(
        val result: CompletableDeferred<DecodedRpcMessage<Command.Result>>,
        val requireSignedResponse: Boolean,
        val commandLabel: String,
    )

    /**
     * A short prefix of the remote id that tags every trace line.
     */
    private val traceRemote = remoteId.toHex().take(8)

    init {
        // A count of zero turns off server-busy retries. The delay must be strictly positive.
        require(serverBusyRetryCount >= 0) { "serverBusyRetryCount must be >= 0" }
        require(serverBusyRetryDelay.isPositive()) { "serverBusyRetryDelay must be > 0" }
    }
    // Single destination id for ClientBlock return path.
    private val remoteList = listOf(remoteId)

    // Monotonic request serial, wrapped on 32-bit overflow.
    private val serial = AtomicLong(0)

    // Session-provided signing key source, if the session is authenticated.
    private val authenticatedSession = clientSession as? AuthenticatedClientSession

    /**
     * Guards waitHandles for execOnce, failPending, close and IncomingBlockCollector.
     */
    val access = Mutex()
    /**
     * Held across serial allocation and sending so that serials reach the server in increasing
     * order.
     */
    private val sendOrder = Mutex()

    // In-flight request state keyed by request serial.
    private val waitHandles = mutableMapOf<UInt, WaitHandle>()

    // Open client port once and reuse it for all requests.
    private val deferredSender = globalDefer { clientSession.open() }

    // Observe reconnect/disconnect transitions to clean up stale state.
    private val connectionWatcher = globalLaunch {
        // Seeded from the current state, so a session that starts disconnected does not trigger a
        // cleanup on its first emission.
        var wasConnected = clientSession.connectionState.value == ConnectionState.CONNECTED
        clientSession.connectionState.collect { state ->
            val isConnected =
                state == ConnectionState.CONNECTED
            // Only a change from connected to not connected clears pending requests. Repeated
            // non-connected states do nothing.
            if (wasConnected && !isConnected) {
                trace("transport disconnected state=$state -> clear pending")
                // Drop stale pending requests. The local sender stays open for the reconnect (its
                // port gets the replies to later requests); it is closed only with the session.
                failPending(TransportDisconnectedException("transport disconnected: $state"))
                // Only CLOSED also closes the port. Other disconnect states keep it open for later
                // replies.
                if (state == ConnectionState.CLOSED) runCatching { deferredSender.await().close() }
            }
            wasConnected = isConnected
        }
    }

    /**
     * Waits for the port to open, then feeds each incoming block to the collector for the client's
     * lifetime. The launched coroutine's scope is passed along.
     */
    private val incomingPump = globalLaunch {
        val connection = deferredSender.await()
        trace("incoming start localPort=${connection.port} remotePort=$remotePort")
        connection.incoming.collect(IncomingBlockCollector(this@RpcClient, this, connection))
    }

    /**
     * Sends raw [payload] to [remotePort]. This lower-level API does not
     * wait for an RPC response envelope and is primarily useful for custom
     * protocol exchanges. Most users should prefer [exec].
     */
    suspend fun send(payload: BinaryData) {
        // Awaiting here means the first send waits for the shared port to finish opening.
        val connection = deferredSender.await()
        trace("send start localPort=${connection.port} remotePort=$remotePort")
        val block = ClientBlock(
            port = remotePort,
            recipients = remoteList,
            payload = payload
        )
        // Any failure to publish propagates to the caller.
        connection.publish(block)
        trace("send ok localPort=${connection.port} remotePort=$remotePort")
    }

    /**
     * A SERVER_BUSY RemoteException is retried with a new serial. With the defaults (3 retries,
     * 750 ms), that is up to 4 attempts and about 2.25 s of added delay. Any error raised inside
     * execOnce escapes at once, because only result decoding sits in the try.
     */
    suspend fun <C, A, R> exec(command: Command<C, A, R>, args: A): R {
        var attempt = 0
        while (true) {
            val response = execOnce(
                command = command,
                args = args,
                signers = defaultSignersForExec(),
            )
            try {
                return command.deserializeResult(response)
            } catch(e: RemoteException) {
                if (e.code == RpcErrors.SERVER_BUSY && attempt < serverBusyRetryCount) {
                    attempt += 1
                    delay(serverBusyRetryDelay)
                    continue
                }
                throw e
            }
        }
    }

    suspend fun <C, A, R> execSigned(
        command: Command<C, A, R>,
        args: A,
        signers: Array<out SigningSecretKey>,
    ): R {
        // An empty signer array falls back to the client's default signers. If those are empty
        // too, the call fails before any serial is used. This path has no server-busy retry.
        val activeSigners = if (signers.isEmpty()) defaultSignersForExec() else signers.toList()
        if (activeSigners.isEmpty()) throw IllegalArgumentException("no signing keys available for signed rpc request")
        val response = execOnce(command, args, activeSigners)
        return command.deserializeResult(response)
    }

    /**
     * Executes one RPC command and returns its raw result.
     *
     * The method allocates a per-call serial, waits for a matching response,
     * and enforces [maxWait] timeout.
     */
    private suspend fun <C, A, R> execOnce(
        command: Command<C, A, R>,
        args: A,
        signers: List<SigningSecretKey>,
    ): Command.Result {
        // The server drops an invocation whose serial is not above the last one it took from this
        // port, so a serial is allocated and sent under sendOrder before the next one is allocated.
        val sent = sendOrder.withLock {
        // Wraps the serial within UInt. For example, a counter value of 4294967295 is sent as 0
        // and the counter is reset to 1, so the next call gets 1.
        val serialValue = serial.getAndIncrement()
        val uIntSerial = if (serialValue >= UInt.MAX_VALUE.toLong()) {
            serial.set(1)
            0U
        } else {
            serialValue.toUInt()
        }
        val commandLabel = command.id.toString()

        // Build immutable invocation payload.
        yield()
        val packedArgs = BipackEncoder.encode(command.argsSerializer, args).toBinaryData()
        yield()
        val invoke = Command.Invocation(command.packedId, uIntSerial, packedArgs)
        val payload = RpcWireCodec.encodeInvocation(invoke, signers)
        yield()
        // Register waiter before send so immediate reply cannot race ahead of map insert.
        val handle = WaitHandle(
            result = CompletableDeferred<DecodedRpcMessage<Command.Result>>(),
            requireSignedResponse = useAuthentication || signers.isNotEmpty(),
            commandLabel = commandLabel,
        )
        // The waiter is registered before the send, so a reply that arrives at once still finds
        // it.
        access.withLock {
            waitHandles[uIntSerial] = handle
        }
        trace("exec start remotePort=$remotePort serial=$uIntSerial cmd=$commandLabel")
        // The send outcome is captured rather than thrown. This lets sendOrder be released and the
        // failure be rethrown at getOrThrow below, inside the try whose catch removes the waiter.
        runCatching { withTimeout(maxWait) { send(payload) } }.let { Triple(uIntSerial, handle, it) }
        }
        val (uIntSerial, handle) = sent
        val commandLabel = handle.commandLabel
        // Timing starts after the send, so tookMs measures only the wait for the reply.
        val startedAt = Clock.System.now().toEpochMilliseconds()

        // The response wait gets its own full maxWait, apart from the time allowed for the send.
        val result = try {
            sent.third.getOrThrow()
            withTimeout(maxWait) {
                handle.result.await()
            }
        } catch (e: Throwable) {
            val tookMs = Clock.System.now().toEpochMilliseconds() - startedAt
            trace("exec failed remotePort=$remotePort serial=$uIntSerial cmd=$commandLabel tookMs=$tookMs error=${e.message}")
            access.withLock {
                waitHandles.remove(uIntSerial)
            }
            throw e
        }
        // The collector normally removes the entry already. Removing it again here does no harm.
        access.withLock {
            waitHandles.remove(uIntSerial)
        }
        val tookMs = Clock.System.now().toEpochMilliseconds() - startedAt
        trace("exec ok remotePort=$remotePort serial=$uIntSerial cmd=$commandLabel tookMs=$tookMs")
        // Only the body is returned. Whether it is Ok or Error is left to
        // command.deserializeResult.
        return result.body
    }

    /**
     * Stops collectors and closes the underlying sender if it was opened.
     */
    suspend fun close() {
        trace("close start")
        // The collectors are stopped first, so no reply can complete a handle while the remaining
        // handles are being cancelled.
        connectionWatcher.cancelAndJoin()
        incomingPump.cancelAndJoin()
        // The port is closed only if it has finished opening, so close never waits on an open that
        // is still in progress.
        if (deferredSender.isCompleted) {
            runCatching { deferredSender.await().close() }
        }
        access.withLock {
            val closedError = CancellationException("rpc client closed")
            waitHandles.values.forEach { handle -> handle.result.cancel(closedError) }
            waitHandles.clear()
        }
        trace("close end")
    }

    /**
     * Completes every waiter with the same error and empties the map. The waiting execOnce calls
     * then throw it and remove their own entries, which is a no-op.
     */
    internal suspend fun failPending(error: Throwable) {
        access.withLock {
            waitHandles.values.forEach { handle -> handle.result.completeExceptionally(error) }
            waitHandles.clear()
        }
    }

    /**
     * Signers are chosen in this order: none when authentication is off, then the explicit
     * signingKey, then the session's authentication key. With authentication on and neither key
     * available, it throws.
     */
    private fun defaultSignersForExec(): List<SigningSecretKey> {
        if (!useAuthentication) return emptyList()
        signingKey?.let { return listOf(it) }
        if (authenticatedSession == null) {
            throw IllegalArgumentException("rpc client authentication requires AuthenticatedClientSession or explicit signingKey")
        }
        return listOf(authenticatedSession.authenticationSigningKey)
    }

    private fun trace(message: String) {
        ZetrTrace.log(
            "rpc-client",
            "session=${clientSession.clientId.toHex().take(8)} remote=$traceRemote $message",
        )
    }

    /**
     * Routes each block on the port to its waiting request. Every path commits the block, whether
     * it is consumed, rejected or ignored.
     */
    private class IncomingBlockCollector(
        private val client: RpcClient,
        private val scope: CoroutineScope,
        private val connection: ClientPortConnection,
    ) : FlowCollector<PortIncomingBlock> {
        override suspend fun emit(block: PortIncomingBlock) {
            try {
                // Because && binds tighter than ||, a block is accepted only when it comes from
                // remoteId or expectedSignerId and also from remotePort.
                if (block.fromId != client.remoteId &&
                    block.fromId != client.expectedSignerId ||
                    block.fromPort != client.remotePort
                ) {
                    block.runCatching { commit() }
                    return
                }
                yield()
                val message = RpcWireCodec.decodeResult(block.payload)
                yield()
                // Both result variants carry the serial of the request they answer.
                val pending = client.access.withLock {
                    val serial = when (val body = message.body) {
                        is Command.Result.Error -> body.toSerial
                        is Command.Result.Ok -> body.toSerial
                    }
                    client.waitHandles[serial]?.let { PendingResult(serial, it, message) }
                }
                // A reply with no waiter, such as one arriving after its request timed out, is
                // committed and dropped.
                if (pending == null) {
                    client.trace("incoming unexpected localPort=${connection.port} fromPort=${block.fromPort}")
                    block.runCatching { commit() }
                    return
                }
                // An unsigned reply to a request that needs signing fails that request alone with
                // RpcSecurityException.
                if (pending.handle.requireSignedResponse && message.wireType != RpcWireType.SIGNED) {
                    block.runCatching { commit() }
                    client.access.withLock {
                        client.waitHandles.remove(pending.serial)
                        pending.handle.result.completeExceptionally(
                            RpcSecurityException("signed rpc response required")
                        )
                    }
                    return
                }
                // A signed reply must list expectedSignerId among its signers. Any other signer
                // fails the request.
                if (message.wireType == RpcWireType.SIGNED &&
                    client.expectedSignerId !in message.signedById
                ) {
                    block.runCatching { commit() }
                    client.access.withLock {
                        client.waitHandles.remove(pending.serial)
                        pending.handle.result.completeExceptionally(
                            RpcSecurityException(
                                "rpc response is not signed by expected principal: " +
                                    client.expectedSignerId + "; actual=" + message.signedById
                            )
                        )
                    }
                    return
                }
                // The block is committed before the waiter resumes.
                block.runCatching { commit() }
                client.access.withLock {
                    client.waitHandles.remove(pending.serial)
                    pending.handle.result.complete(pending.result)
                }
                client.trace("incoming result localPort=${connection.port} serial=${pending.serial} cmd=${pending.handle.commandLabel}")
            } catch (e: CancellationException) {
                client.access.withLock {
                    client.waitHandles.values.forEach { it.result.cancel(e) }
                    client.waitHandles.clear()
                }
                throw e
            } catch (t: Throwable) {
                println("Unexpected error in remote interface: ${t.message}")
                t.printStackTrace()
                block.runCatching { commit() }
            }
        }
    }
}
