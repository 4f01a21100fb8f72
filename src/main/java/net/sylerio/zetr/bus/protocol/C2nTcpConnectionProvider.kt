/*
 * Binds one server socket per configured port and runs an accept loop for each in a supervisor
 * scope, so a failing loop does not cancel the others. Each accepted socket is wrapped as a
 * TcpC2nByteConnection and offered to a bounded channel that callers read through
 * incomingConnections. start() returns the endpoints to advertise, and close() tears down the
 * listeners, channel, scope and selector.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.toJavaAddress
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Server-side TCP provider for C2N incoming connections.
 */
class C2nTcpConnectionProvider(
    private val bindHost: String = "0.0.0.0",
    private val bindPorts: List<Int>,
    private val ingressLimits: C2nIngressLimits = C2nIngressLimits(),
    private val metrics: C2nIngressMetrics = NoopC2nIngressMetrics,
    coroutineContext: CoroutineContext = Dispatchers.IO,
) : C2nConnectionProvider {
    private val selector = ActorSelectorManager(coroutineContext)
    private val scope = CoroutineScope(SupervisorJob() + coroutineContext)
    /**
     * Connections wait here until a collector takes them; acceptQueueCapacity sets how many may
     * wait.
     */
    private val incoming = Channel<C2nByteConnection>(
        capacity = ingressLimits.acceptQueueCapacity,
    )
    private val listeners = LinkedHashMap<Int, ServerSocket>()

    override val incomingConnections: Flow<C2nByteConnection> = incoming.receiveAsFlow()

    /**
     * Binds all configured ports and starts accepting inbound sockets.
     *
     * @return endpoints that clients can use to connect to this process.
     */
    suspend fun start(): List<C2nEndpoint> {
        require(bindPorts.isNotEmpty()) { "bindPorts must not be empty" }

        val endpoints = ArrayList<C2nEndpoint>(bindPorts.size)
        for (port in bindPorts) {
            // A port already in the map reuses its bound socket, so a port listed twice is bound
            // once but yields two endpoints.
            val server = listeners.getOrPut(port) {
                aSocket(selector).tcp().bind(bindHost, port)
            }
            scope.launch {
                while (true) {
                    // An accept failure, such as the listener being closed, ends the loop for that
                    // port only.
                    val socket = runCatching { server.accept() }.getOrElse { return@launch }
                    val connection = TcpC2nByteConnection(socket, selector, ingressLimits, metrics)
                    // trySend never suspends the accept loop; when the queue is full or closed,
                    // the new connection is counted as rejected and closed.
                    if (incoming.trySend(connection).isFailure) {
                        metrics.recordAcceptQueueReject()
                        runCatching { connection.close() }
                    }
                }
            }

            // Reading the bound address gives the port actually in use, e.g. the one the system
            // picked when the configured port is 0.
            val local = server.localAddress as InetSocketAddress
            // A wildcard bind listens on every interface but is no address to connect to, so the
            // host's own address is advertised in its place.
            val host = if ((local.toJavaAddress() as java.net.InetSocketAddress).address.isAnyLocalAddress) {
                InetAddress.getLocalHost().hostAddress
            } else {
                local.hostname
            }
            endpoints += C2nEndpoint(
                transportProfileId = C2N_TCP_PROFILE,
                address = "$host:${local.port}",
            )
        }
        return endpoints
    }

    suspend fun close() {
        // Each close is wrapped, so one failing listener does not stop the rest from closing.
        listeners.values.forEach { runCatching { it.close() } }
        listeners.clear()
        // Closing the channel completes the incomingConnections flow for its collectors.
        incoming.close()
        scope.cancel()
        selector.close()
    }
}
