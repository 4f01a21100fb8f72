// Stand-in for the project's node server, which can't be had: it accepts C2N clients over
// WebSocket and TCP with the project's own server side (C2nServerSession and the connection
// providers), answers the ping and routes blocks between principals (NodeRouter), in memory.
package node

import io.ktor.http.ContentType
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import net.sylerio.bipack.BipackDecoder
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.bus.protocol.C2nPingResponse
import net.sylerio.zetr.bus.protocol.C2nPresentedClientBlock
import net.sylerio.zetr.bus.protocol.C2nServerHandler
import net.sylerio.zetr.bus.protocol.C2nServerSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionProvider
import net.sylerio.zetr.bus.protocol.C2nWebSocketConnectionProvider
import net.sylerio.zetr.bus.protocol.C2nWebSocketMode
import net.sylerio.zetr.bus.protocol.ClientId
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.WireError
import net.sylerio.zetr.trace.ZetrTrace

/**
 * The node on [host]: HTTP ([httpPort]: `GET /c2n/ping`, WebSocket `/c2n/ws/binary` and
 * `/c2n/ws/text`) and raw C2N over TCP ([tcpPort]); port 0 takes a free one. The node's RPC
 * [services] talk over the bus as [NodeLane]s on [router].
 */
class NodeServer(
    private val host: String,
    private val httpPort: Int = 0,
    private val tcpPort: Int = 0,
    val nodeSigningKey: SigningSecretKey = SigningSecretKey.new(),
    vaultPolicy: VaultPolicyConfig = VaultPolicyConfig(),
) {
    val nodePrincipalId = PrincipalId(BinaryData.of(nodeSigningKey.verifyingKey.keyBytes))
    val router = NodeRouter()
    val services = NodeServices(router, nodeSigningKey, vaultPolicy, host)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val binaryWs = C2nWebSocketConnectionProvider(C2nWebSocketMode.BINARY)
    private val textWs = C2nWebSocketConnectionProvider(C2nWebSocketMode.TEXT_BASE64)
    private val tcp = C2nTcpConnectionProvider(bindHost = host, bindPorts = listOf(tcpPort))
    private var http: EmbeddedServer<*, *>? = null

    private class C2nLane(
        override val principal: PrincipalId,
        override val endpointId: BinaryData?,
        val session: C2nServerSession,
    ) : NodeLane {
        override suspend fun deliver(block: DeliveredClientBlock) = session.deliver(block)
    }

    /** Starts listening; returns the endpoints: WebSocket binary, WebSocket text, then TCP. */
    suspend fun start(): List<C2nEndpoint> {
        services.start()
        for (provider in listOf(binaryWs.incomingConnections, textWs.incomingConnections, tcp.incomingConnections)) {
            scope.launch { provider.collect { connection -> scope.launch { serve(connection) } } }
        }
        val tcpEndpoints = tcp.start()
        val server = embeddedServer(CIO, host = host, port = httpPort) {
            install(WebSockets)
            routing {
                get("/c2n/ping") { call.respondText(PING_JSON, ContentType.Application.Json) }
                // ktor closes the socket when the handler returns, so it waits for the close
                webSocket("/c2n/ws/binary") { if (binaryWs.accept(this)) closeReason.await() }
                webSocket("/c2n/ws/text") { if (textWs.accept(this)) closeReason.await() }
            }
        }.start(wait = false)
        http = server
        val port = server.engine.resolvedConnectors().first().port
        val origin = "ws://${if (':' in host) "[$host]" else host}:$port"
        return listOf(
            C2nEndpoint(WS_PROFILE, "$origin/c2n/ws/binary"),
            C2nEndpoint(WS_PROFILE, "$origin/c2n/ws/text"),
        ) + tcpEndpoints.map { // the provider names the bound host by name; keep the address it listens on
            it.copy(address = "$host:${it.address.substringAfterLast(':')}")
        }
    }

    suspend fun stop() {
        services.stop()
        http?.stop(100, 1_000)
        tcp.close()
        binaryWs.close()
        textWs.close()
        scope.cancel()
    }

    private suspend fun serve(connection: C2nByteConnection) {
        var principal: PrincipalId? = null
        var lane: C2nLane? = null
        val handler = object : C2nServerHandler {
            // the receive loop starts inside accept, after the handshake has set the principal
            override suspend fun onPublish(block: C2nPresentedClientBlock): WireError? =
                router.route(principal!!, block).also {
                    services.notifications.onClientBlock(block.block.recipients, block.block.copy(from = principal!!).blockId)
                }

            // commits follow deliveries, which start once the lane is registered
            override suspend fun onCommit(blockId: BlockId): WireError? =
                lane?.let { services.notifications.onCommitted(it.endpointId, blockId); router.commit(it, blockId) }
        }
        val session = try {
            C2nServerSession.accept(
                scope = scope,
                connection = connection,
                handler = handler,
                authenticateClient = { _, _ -> true },
                verifyClientProof = ::isSealedByClient,
                onClientAuthenticated = { principal = it.toPrincipalId() },
                nodeSigningSecretKey = nodeSigningKey,
            )
        } catch (e: Throwable) {
            ZetrTrace.log("node", "handshake failed: ${e.message}")
            runCatching { connection.close() }
            return
        }
        val accepted = C2nLane(principal!!, session.endpointId, session)
        lane = accepted
        router.register(accepted)
        session.connectionState.first { it != ConnectionState.CONNECTED }
        router.unregister(accepted)
    }

    /** The proof is a SealedBox over [payload] signed by the key whose bytes are the client id. */
    private fun isSealedByClient(clientId: ClientId, sealed: BinaryData, payload: BinaryData): Boolean =
        runCatching {
            val box = BipackDecoder.decode(SealedBox.serializer(), sealed.toByteArray())
            BinaryData.of(box.message) == payload &&
                box.signedByKeys.any { BinaryData.of(it.keyBytes) == clientId.value }
        }.getOrDefault(false)

    companion object {
        const val WS_PROFILE = "ws-c2n-v1"
        private val PING_JSON = Json { encodeDefaults = true }
            .encodeToString(C2nPingResponse.serializer(), C2nPingResponse(acceptC2n = true))
    }
}
