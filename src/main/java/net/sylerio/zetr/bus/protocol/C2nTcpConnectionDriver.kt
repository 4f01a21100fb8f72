/*
 * Opens outbound TCP connections for endpoints whose transport profile is the TCP one, splitting
 * the address into host and port and wrapping each socket in a TcpC2nByteConnection. One selector
 * serves every connection, along with the driver's ingress limits and metrics; close() shuts that
 * selector.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * Client-side TCP driver for C2N endpoints.
 */
class C2nTcpConnectionDriver(
    private val ingressLimits: C2nIngressLimits = C2nIngressLimits(),
    private val metrics: C2nIngressMetrics = NoopC2nIngressMetrics,
    coroutineContext: CoroutineContext = Dispatchers.IO,
) : C2nConnectionDriver {
    private val selector = ActorSelectorManager(coroutineContext)

    override suspend fun connect(endpoint: C2nEndpoint): C2nByteConnection {
        require(endpoint.transportProfileId == C2N_TCP_PROFILE) {
            "unsupported endpoint transport profile: ${endpoint.transportProfileId}"
        }
        val (host, port) = parseAddress(endpoint.address)
        val socket = aSocket(selector).tcp().connect(host, port)
        return TcpC2nByteConnection(socket, selector, ingressLimits, metrics)
    }

    suspend fun close() {
        selector.close()
    }

    private fun parseAddress(value: String): Pair<String, Int> {
        val splitAt = value.lastIndexOf(':')
        // This rejects an address with no colon, an empty host (":7000") and an empty port
        // ("host:").
        require(splitAt > 0 && splitAt < value.length - 1) {
            "invalid tcp address: $value (expected host:port)"
        }

        val host = value.substring(0, splitAt)
        val port = value.substring(splitAt + 1).toIntOrNull()
            ?: error("invalid tcp port in address: $value")
        return host to port
    }
}
