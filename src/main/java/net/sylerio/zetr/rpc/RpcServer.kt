/*
 * RpcServer opens its local port on the client session inside a job launched at construction, then
 * runs three children: periodic stale-context cleanup, a connection-state watcher and the loop
 * that serves incoming invocations. Call contexts are keyed by remote principal and port in
 * contexts, and the access mutex guards them together with the per-remote semaphore map. An
 * invocation first takes an ExecutionPermit from tryAcquireExecutionPermit and hands it back
 * through releaseExecutionPermit. Each removal path (idle timeout, removeContext,
 * closeAllContexts) detaches contexts under the lock and only then notifies the local interface
 * and closes the remote client. encodeResult merges the session's authentication key with any keys
 * a handler asked for before encoding the response.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.mp_tools.globalLaunch
import net.sylerio.zetr.bus.protocol.AuthenticatedClientSession
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientPortConnection
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PortIncomingBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.open

/**
 * RPC server that serves [localInterface] on [localPort] of [clientSession].
 *
 * It keeps one call context per remote principal and port, drops contexts that stay idle
 * longer than the configured timeout, and limits concurrently executing calls both
 * globally and per remote principal.
 */
class RpcServer<C> internal constructor(
    val localInterface: RpcLocalInterface<C>,
    val clientSession: ClientSession,
    val localPort: UShort,
    private val remoteSessionIdleTimeout: Duration = 5.minutes,
    private val remoteSessionCleanupInterval: Duration = 30.seconds,
    internal val callbackMaxWait: Duration = 50.seconds,
    private val maxInFlightGlobal: Int = 4096,
    private val maxInFlightPerRemote: Int = 128,
    internal val useAuthentication: Boolean = false,
) {
    /**
     * Non-positive limits would leave no permit for any call, and a zero timeout or interval would
     * let the cleanup loop drop every context on each pass.
     */
    init {
        require(remoteSessionIdleTimeout.isPositive()) { "remoteSessionIdleTimeout must be > 0" }
        require(remoteSessionCleanupInterval.isPositive()) { "remoteSessionCleanupInterval must be > 0" }
        require(maxInFlightGlobal > 0) { "maxInFlightGlobal must be > 0" }
        require(maxInFlightPerRemote > 0) { "maxInFlightPerRemote must be > 0" }
    }

    internal constructor(
        localInterface: RpcLocalInterface<C>,
        clientSession: ClientSession,
        localPort: UShort,
        config: RpcServerConfig,
    ) : this(
        localInterface,
        clientSession,
        localPort,
        config.remoteSessionIdleTimeout,
        config.remoteSessionCleanupInterval,
        config.callbackMaxWait,
        config.maxInFlightGlobal,
        config.maxInFlightPerRemote,
        config.useAuthentication,
    )

    /**
     * Kept under access, which also guards perRemoteInFlight, so both maps change together.
     */
    internal val contexts = mutableMapOf<PrincipalWithPort, RemoteContextState>()
    internal val access = Mutex()

    private val globalInFlight = Semaphore(maxInFlightGlobal)
    private val perRemoteInFlight = mutableMapOf<PrincipalId, Semaphore>()
    /**
     * Null for sessions that are not authenticated; defaultAuthenticationSigners decides from this
     * and useAuthentication.
     */
    private val authenticatedSession = clientSession as? AuthenticatedClientSession

    /**
     * Reports closed once serverJob has completed or been cancelled, including when
     * serveConnection returns on its own.
     */
    fun isClosed(): Boolean = !serverJob.isActive

    /**
     * The port is opened before the children start, so cleanup and the state watcher never run
     * without a connection; coroutineScope keeps the job alive until serving ends.
     */
    private val serverJob = globalLaunch {
        val myConnection = clientSession.open(localPort)
        launch(Dispatchers.Default) { cleanupStaleContexts() }
        launch(Dispatchers.Default) { runResponseLoop(this@RpcServer) }
        coroutineScope { serveConnection(myConnection, this@RpcServer) }
    }

    /**
     * Contexts are closed in a separate launch so close never suspends, and this runs even if the
     * job had already finished.
     */
    fun close() {
        if (serverJob.isActive)
            runSafeSync("closing RPC server") {
                serverJob.cancel()
            }
        runSafeSync("closing RPC server contexts") {
            globalLaunch { closeAllContexts() }
        }
    }

    /**
     * With a 30 s interval and 5 min timeout, a context last seen at 1000 ms is dropped on the
     * first pass at or after 301000 ms, so it lives between 5 and 5.5 minutes idle.
     */
    internal suspend fun cleanupStaleContexts() {
        val timeoutMs = remoteSessionIdleTimeout.inWholeMilliseconds
        // Runs as a child of serverJob, possibly before that field is assigned: its own context
        // tells whether the server is still active.
        while (currentCoroutineContext().isActive) {
            delay(remoteSessionCleanupInterval)
            val now = Clock.System.now().toEpochMilliseconds()
            val staleContexts = mutableListOf<RemoteSessionContext>()
            // Contexts are only collected under the lock; the callbacks run after it is released
            // because dropUnusedRemoteLimiters takes access again and the Mutex is not reentrant.
            access.withLock {
                val iterator = contexts.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next().value
                    val inactiveForMs = now - entry.lastSeenAtMs
                    if (inactiveForMs >= timeoutMs) {
                        iterator.remove()
                        staleContexts += entry.context
                    }
                }
            }
            staleContexts.forEach {
                localInterface.callOnSessionClosed(it)
                // A failing close is swallowed so the remaining stale contexts are still closed.
                runCatching { it.remote.close() }
                // Runs after the map removal so the limiter can go once this principal has no
                // context left.
                dropUnusedRemoteLimiters(it.remotePrincipalId)
            }
        }
    }

    /**
     * The snapshot and clear happen in one locked step, so a context is closed here at most once;
     * per-remote limiters are left in place.
     */
    internal suspend fun closeAllContexts() {
        val toClose = access.withLock {
            val snapshot = contexts.values.map { it.context }
            contexts.clear()
            snapshot
        }
        toClose.forEach {
            localInterface.callOnSessionClosed(it)
            runCatching { it.remote.close() }
        }
    }

    /**
     * Returns without effect when the key is absent, so repeated removal notifies the interface
     * only once.
     */
    internal suspend fun removeContext(remoteId: PrincipalId, remotePort: UShort) {
        val removed = access.withLock {
            contexts.remove(PrincipalWithPort(remoteId, remotePort))?.context
        }
        if (removed != null) {
            localInterface.callOnSessionClosed(removed)
            runCatching { removed.remote.close() }
            dropUnusedRemoteLimiters(remoteId)
        }
    }

    /**
     * Never waits: with 128 calls from one principal in flight, the next gets null even if global
     * permits remain.
     */
    internal suspend fun tryAcquireExecutionPermit(remoteId: PrincipalId): ExecutionPermit? {
        // getOrPut under the lock makes concurrent first calls from one principal share a single
        // semaphore.
        val perRemote = access.withLock {
            perRemoteInFlight.getOrPut(remoteId) { Semaphore(maxInFlightPerRemote) }
        }

        if (!globalInFlight.tryAcquire()) return null
        // The global permit is returned on this path so a per-remote refusal leaks nothing.
        if (!perRemote.tryAcquire()) {
            globalInFlight.release()
            return null
        }

        return ExecutionPermit(remoteId, perRemote)
    }

    /**
     * Must be called once per granted permit; releasing twice would exceed the semaphore's permit
     * count.
     */
    internal fun releaseExecutionPermit(permit: ExecutionPermit) {
        permit.remoteSemaphore.release()
        globalInFlight.release()
    }

    /**
     * The return inside withLock is non-local through an inline lambda, and the lock is still
     * released.
     */
    private suspend fun dropUnusedRemoteLimiters(remoteId: PrincipalId) {
        access.withLock {
            val semaphore = perRemoteInFlight[remoteId] ?: return
            val hasActiveContext = contexts.keys.any { it.principalId == remoteId }
            // the limiter is dropped only when no context uses it and no call holds a permit
            if (!hasActiveContext && semaphore.availablePermits == maxInFlightPerRemote) {
                perRemoteInFlight.remove(remoteId)
            }
        }
    }

    /**
     * With auth on and responseSigners [K], keys become [session key, K]; if K is the session key,
     * distinctBy keeps one copy. With no extra keys, an unsigned request and auth off, the list is
     * empty.
     */
    internal fun encodeResult(
        result: Command.Result,
        requestWasSigned: Boolean,
        responseSigners: List<SigningSecretKey>,
    ): BinaryData {
        val signingKeys = buildList {
            if (responseSigners.isNotEmpty()) {
                addAll(defaultAuthenticationSigners())
                addAll(responseSigners)
            } else if (requestWasSigned || useAuthentication) {
                addAll(defaultAuthenticationSigners())
            }
        }.distinctBy { BinaryData.of(it.verifyingKey.keyBytes) }
        return RpcWireCodec.encodeResult(result, signingKeys)
    }

    /**
     * An authenticated session contributes its key even when useAuthentication is false;
     * useAuthentication without such a session throws.
     */
    private fun defaultAuthenticationSigners(): List<SigningSecretKey> {
        if (!useAuthentication && authenticatedSession == null) return emptyList()
        val session = authenticatedSession
            ?: throw IllegalArgumentException("rpc server authentication requires AuthenticatedClientSession")
        return listOf(session.authenticationSigningKey)
    }

    /**
     * Holding the semaphore itself makes release hit the same instance even if the map entry was
     * removed meanwhile.
     */
    internal data class ExecutionPermit(
        val remoteId: PrincipalId,
        val remoteSemaphore: Semaphore,
    )

    /**
     * Per-invocation wrapper that takes its identity from the session context and gathers extra
     * response signing keys set by the handler.
     */
    internal class InvocationRemoteCallContext(
        private val sessionContext: RemoteSessionContext,
        override val signedById: Set<PrincipalId>,
    ) : RemoteCallContext {
        private val extraResponseSigningKeys = mutableListOf<SigningSecretKey>()

        override val ourPrincipalId: PrincipalId get() = sessionContext.ourPrincipalId
        override val remote: RpcClient get() = sessionContext.remote
        override val remotePrincipalId: PrincipalId get() = sessionContext.remotePrincipalId

        override fun signResponseWith(vararg keys: SigningSecretKey) {
            extraResponseSigningKeys += keys
        }

        /**
         * Returns a copy so later signResponseWith calls do not alter a list already passed to
         * encodeResult.
         */
        fun responseSigningKeys(): List<SigningSecretKey> = extraResponseSigningKeys.toList()
    }

    /**
     * lastSeenAtMs is in epoch milliseconds, the same scale cleanupStaleContexts compares it
     * against.
     */
    internal data class RemoteContextState(
        val context: RemoteSessionContext,
        var lastSeenAtMs: Long,
        var lastReceivedSerial: UInt? = null,
    )

    /**
     * Session-level context: it reports no signers and ignores requests to sign responses.
     */
    internal open class RemoteSessionContext(
        override val remotePrincipalId: PrincipalId,
        val remotePort: UShort,
        override val ourPrincipalId: PrincipalId,
        override val remote: RpcClient,
    ) : RemoteCallContext {
        override val signedById: Set<PrincipalId> = emptySet()

        override fun signResponseWith(vararg keys: SigningSecretKey) = Unit
    }
}

/**
 * Serves every invocation arriving on [connection]; each runs in a child of this scope, so the
 * server job waits for them and cancels them with itself.
 */
internal suspend fun serveConnection(connection: ClientPortConnection, server: RpcServer<*>) {
    coroutineScope { server.collectIncoming(this, connection) }
}

/** Drops the call contexts whenever the session leaves the connected state. */
internal suspend fun runResponseLoop(server: RpcServer<*>) {
    server.watchConnectionState()
}

/** Runs one invocation for which [permit] was taken; serveIncomingBlock releases it. */
internal suspend fun RpcServer<*>.runInvocation(
    block: PortIncomingBlock,
    invocation: Command.Invocation,
    connection: ClientPortConnection,
    decoded: DecodedRpcMessage<Command.Invocation>,
    permit: RpcServer.ExecutionPermit,
) {
    // coroutineScope suspends until every coroutine serveIncomingBlock launches in this scope has
    // finished.
    coroutineScope { serveIncomingBlock(this, block, invocation, connection, decoded, permit) }
}
