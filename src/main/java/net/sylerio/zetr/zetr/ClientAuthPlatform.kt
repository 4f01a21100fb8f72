/*
 * Helpers for client sign-in that wait for a session to stay connected, probe and rank C2N nodes,
 * derive endpoint ids, and turn thrown errors into AuthFailure values. runGuardedNetworkAction and
 * mapInviteRedeemFailure both go through toGuardedAuthFailure, which uses isLikelyNetworkFailure
 * to choose between a connection message and the error's own text, and attaches a cause-chain
 * summary built from throwableSummary. Coroutine cancellation is rethrown wherever errors are
 * caught, so it is never reported as a failure or retried.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nPingResponse
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.NoOpLocalSecretProtection
import net.sylerio.zetr.trace.ZetrTrace

private const val APP_SESSION_STABLE_CONNECTION_TIMEOUT_MS = 6_000L
private const val APP_SESSION_STABLE_CONNECTION_MS = 750L

/**
 * Polls every 50 ms until CONNECTED is seen, then waits stableMs and samples once more, looping
 * again if the state dropped. With the defaults, a connection first seen at 1000 ms that is still
 * up at 1750 ms gives true, while one that never holds returns false at 6000 ms. Only the two
 * samples are compared, not the whole interval.
 */
suspend fun ClientSession.awaitStableConnectedForAppSession(
    timeoutMs: Long = APP_SESSION_STABLE_CONNECTION_TIMEOUT_MS,
    stableMs: Long = APP_SESSION_STABLE_CONNECTION_MS,
): Boolean {
    return withTimeoutOrNull(timeoutMs) {
        while (true) {
            if (connectionState.value == ConnectionState.CONNECTED) {
                delay(stableMs)
                if (connectionState.value == ConnectionState.CONNECTED) return@withTimeoutOrNull true
            } else {
                delay(50)
            }
        }
        // never reached: the loop ends only by returning true or by the timeout
        false
    } ?: false
}

@Composable
fun rememberDefaultClientAuthPlatformServices(): ClientAuthPlatformServices {
    // Session state is kept in memory only.
    val store = remember { InMemoryClientAuthSessionStore() }
    // Keyed on the remembered store, so the same services object is returned across
    // recompositions.
    return remember(store) {
        ClientAuthPlatformServices(
            sessionStore = store,
            localProtection = NoOpLocalSecretProtection,
        )
    }
}

/**
 * Matching is by case-insensitive substring in branch order, so a reason that mentions both an
 * alias owner change and local_part maps to LOGIN_TAKEN. Anything else keeps the raw reason as its
 * message.
 */
internal fun mapAliasFailure(reason: String): AuthFailure = when {
    reason.contains("alias owner change", ignoreCase = true) ->
        AuthFailure(
            kind = AuthFailureKind.LOGIN_TAKEN,
            message = "This login is already taken.",
        )
    reason.contains("local_part", ignoreCase = true) || reason.contains("node domain", ignoreCase = true) ->
        AuthFailure(
            kind = AuthFailureKind.INVALID_LOGIN,
            message = "That login format is not valid for this network.",
        )
    else -> AuthFailure(kind = AuthFailureKind.UNKNOWN, message = reason)
}

private const val CONNECTIVITY_PROBE_TIMEOUT_MS = 10_000L
private const val CONNECTIVITY_PROBE_ATTEMPTS = 2
private const val CONNECTIVITY_PROBE_RETRY_DELAY_MS = 250L
private const val NODE_SELECTION_TIMEOUT_MS = 4_000L
private const val NODE_SELECTION_PER_NODE_TIMEOUT_MS = 3_000L
internal const val REGISTRATION_BACKUP_ATTEMPTS = 4
internal const val REGISTRATION_BACKUP_RETRY_DELAY_MS = 500L

/**
 * Opens a fresh C2N connection, runs the handshake against the profile's expected node signing key,
 * and closes it. Failed attempts are retried up to [attempts] times; the last error is rethrown.
 */
suspend fun probeC2nConnectivity(
    connectionProfile: ClientConnectionProfile,
    timeoutMs: Long = CONNECTIVITY_PROBE_TIMEOUT_MS,
    attempts: Int = CONNECTIVITY_PROBE_ATTEMPTS,
    openConnection: suspend () -> C2nByteConnection,
) {
    var lastError: Throwable? = null
    // Each attempt opens a new connection with a freshly generated client key. A successful
    // handshake returns from the whole function through the non-local return below.
    repeat(attempts) { attempt ->
        val outcome = runCatching {
            // A timed-out attempt fails as a network error, so it is retried like any other failure.
            withTimeoutOrNull(timeoutMs) {
                val client = C2nClientSession.connect(
                    scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
                    connection = openConnection(),
                    clientSigningKey = SigningSecretKey.new(),
                    expectedNodeSigningKey = connectionProfile.expectedNodeSigningKey,
                )
                client.close()
            } ?: throw SocketTimeoutException("C2N probe timed out after $timeoutMs ms")
        }
        outcome.onSuccess { return }
        lastError = outcome.exceptionOrNull() ?: return
        val error = checkNotNull(lastError)
        // Cancellation is rethrown at once rather than kept as lastError and retried.
        if (error is CancellationException) throw error
        // The pause falls only between attempts, so the two default attempts take at most about
        // 10000 + 250 + 10000 ms.
        if (attempt + 1 < attempts) delay(CONNECTIVITY_PROBE_RETRY_DELAY_MS)
    }
    // With attempts of zero or less the loop never runs and lastError stays null, so
    // requireNotNull throws IllegalArgumentException instead of a network error.
    throw requireNotNull(lastError)
}

/**
 * Returns up to [limit] profiles whose nodes report online status and accept C2N, in
 * ping-completion order. Pings that fail or exceed [perNodeTimeoutMs] are skipped, and
 * collection stops after [overallTimeoutMs].
 */
suspend fun selectFastC2nProfiles(
    connectionProfiles: List<ClientConnectionProfile>,
    limit: Int = 2,
    overallTimeoutMs: Long = NODE_SELECTION_TIMEOUT_MS,
    perNodeTimeoutMs: Long = NODE_SELECTION_PER_NODE_TIMEOUT_MS,
    ping: suspend (ClientConnectionProfile) -> C2nPingResponse,
): List<ClientConnectionProfile> {
    if (connectionProfiles.isEmpty() || limit <= 0) return emptyList()

    return coroutineScope {
        // Unlimited capacity means trySend never fails for lack of room while the channel is open,
        // even after the collector below has stopped reading.
        val results = Channel<ClientConnectionPingResult>(Channel.UNLIMITED)
        val jobs = connectionProfiles.map { profile ->
            launch {
                // Round-trip time is measured per coroutine from its own start, so it includes the
                // time to launch and run ping.
                val profileStartedAt = Clock.System.now().toEpochMilliseconds()
                val response = try {
                    withTimeoutOrNull(perNodeTimeoutMs) { ping(profile) }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Throwable) {
                    null
                }
                if (
                    response == null ||
                    !response.acceptC2n ||
                    !response.status.equals("online", ignoreCase = true)
                ) return@launch

                val roundTripMs = Clock.System.now().toEpochMilliseconds() - profileStartedAt
                results.trySend(
                    ClientConnectionPingResult(
                        profile,
                        roundTripMs,
                        response,
                    ),
                )
            }
        }
        // Closing the channel once every ping has finished ends the for loop early when fewer than
        // limit nodes qualify, instead of waiting for the overall timeout.
        launch {
            jobs.joinAll()
            results.close()
        }

        val fastest = mutableListOf<ClientConnectionPingResult>()
        // Results gathered before the overall timeout are kept. For example, with three profiles,
        // limit 2 and qualifying replies at 120 ms and 300 ms, the loop stops after the second,
        // and the third ping is cancelled below.
        withTimeoutOrNull(overallTimeoutMs) {
            for (result in results) {
                fastest += result
                ZetrTrace.log(
                    "c2n-node-select",
                    "accepted rttMs=${result.roundTripMs} endpoint=${result.profile.endpointAddress}",
                )
                if (fastest.size >= limit) break
            }
        }
        // Cancelling the outstanding pings lets joinAll in the closer finish, so coroutineScope
        // can return instead of waiting for slow nodes.
        jobs.forEach { it.cancel() }
        fastest
            .map(ClientConnectionPingResult::profile)
    }
}

/**
 * Derives the stable C2N endpoint id for a device and lane.
 */
fun stableC2nEndpointId(
    deviceId: String,
    lane: String,
): BinaryData = WireCodec.hash(BinaryData.fromUtf8("zetr:c2n:endpoint:v1:$deviceId:$lane"))

/**
 * The network check comes first, so a connection error whose message mentions "invite" is still
 * reported as CONNECTION. In the final branch toGuardedAuthFailure finds no network cause and
 * yields UNKNOWN with the error's message or the fallback text.
 */
internal fun mapInviteRedeemFailure(error: Throwable): AuthFailure =
    when {
        error.isLikelyNetworkFailure() ->
            error.toGuardedAuthFailure(
                operation = "Redeem bootstrap invite",
                connectionMessage = "Couldn’t connect to the bus. Check the network and try again.",
                unexpectedMessage = "Invite redemption failed.",
            )
        error.message?.contains("invite", ignoreCase = true) == true ->
            AuthFailure(
                kind = AuthFailureKind.INVALID_INVITE,
                message = error.message ?: "Invite code is invalid.",
            )
        else ->
            error.toGuardedAuthFailure(
                operation = "Redeem bootstrap invite",
                connectionMessage = "Couldn’t connect to the bus. Check the network and try again.",
                unexpectedMessage = "Invite redemption failed.",
            )
    }

/**
 * Wraps block so callers get a Success or Failure value instead of an exception. Only cancellation
 * escapes.
 */
suspend fun <T> runGuardedNetworkAction(
    operation: String,
    connectionMessage: String = "Couldn’t connect to the bus. Check the network and try again.",
    unexpectedMessage: String = "The request failed unexpectedly.",
    block: suspend () -> T,
): GuardedAuthActionResult<T> =
    try {
        GuardedAuthActionResult.Success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        GuardedAuthActionResult.Failure(
            error.toGuardedAuthFailure(
                operation = operation,
                connectionMessage = connectionMessage,
                unexpectedMessage = unexpectedMessage,
            ),
        )
    }

fun Throwable.toGuardedAuthFailure(
    operation: String,
    connectionMessage: String,
    unexpectedMessage: String,
): AuthFailure {
    // Details are built for both kinds of failure, so the cause chain is always attached.
    val details = buildAuthFailureDetails(operation)
    return if (isLikelyNetworkFailure()) {
        AuthFailure(
            kind = AuthFailureKind.CONNECTION,
            message = connectionMessage,
            details = details,
        )
    } else {
        AuthFailure(
            kind = AuthFailureKind.UNKNOWN,
            message = message?.takeIf { it.isNotBlank() } ?: unexpectedMessage,
            details = details,
        )
    }
}

/**
 * Unlike the details text, which stops at five levels, this walks the entire cause chain and
 * returns true on the first throwable that matches any rule.
 */
private fun Throwable.isLikelyNetworkFailure(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        val summary = current.throwableSummary()
        val message = current.message.orEmpty()
        if (
            summary.startsWith("java.net.") ||
            summary.startsWith("java.nio.channels.") ||
            summary.startsWith("io.ktor.network.") ||
            summary.startsWith("io.ktor.client.network.") ||
            NETWORK_EXCEPTION_SIMPLE_NAMES.any { networkName ->
                summary.endsWith(networkName) || summary == networkName
            } ||
            message.contains("failed to connect", ignoreCase = true) ||
            message.contains("timed out", ignoreCase = true) ||
            message.contains("network", ignoreCase = true) ||
            message.contains("host", ignoreCase = true)
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

private val NETWORK_EXCEPTION_SIMPLE_NAMES = setOf(
    "ConnectException",
    "ConnectTimeoutException",
    "EOFException",
    "HttpRequestTimeoutException",
    "NetworkError",
    "NoRouteToHostException",
    "SocketException",
    "SocketTimeoutException",
    "UnresolvedAddressException",
    "UnknownHostException",
    "WebSocketException",
)

/**
 * Produces text such as "Redeem bootstrap invite\njava.io.IOException: boom\nCaused by:
 * java.net.ConnectException: refused", with one entry for each of up to five throwables.
 */
private fun Throwable.buildAuthFailureDetails(operation: String): String {
    val builder = StringBuilder()
    builder.append(operation)
    builder.append('\n')
    var current: Throwable? = this
    var depth = 0
    // Walks at most five levels of the cause chain.
    while (current != null && depth < 5) {
        if (depth > 0) {
            builder.append("\nCaused by: ")
        }
        builder.append(current.throwableSummary())
        current.message?.takeIf { it.isNotBlank() }?.let { detail ->
            builder.append(": ")
            builder.append(detail)
        }
        current = current.cause
        depth += 1
    }
    return builder.toString()
}

/**
 * Relies on the default toString form "class name: message". For example,
 * "java.net.SocketTimeoutException: timeout" becomes "java.net.SocketTimeoutException". A toString
 * that starts with ':' or '(' leaves a blank result, which falls back to "Throwable".
 */
fun Throwable.throwableSummary(): String =
    toString()
        .substringBefore(':')
        .substringBefore('(')
        .trim()
        .ifBlank { "Throwable" }
