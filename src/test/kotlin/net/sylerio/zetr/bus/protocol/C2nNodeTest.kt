/*
 * Exercises client-to-node sessions against a NodeServer bound on loopback, started when each test
 * instance is built and stopped after each test. Clients connect over TCP or one of two WebSocket
 * modes and pin the node's verifying key. They then publish and receive blocks addressed to
 * principals derived from their signing keys. The tests cover key pinning, the address a
 * wildcard-bound provider reports, the ping route, delivery with the sender stamped, commits per
 * endpoint, reconnection, and routing through a fanout.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.net.InetAddress
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import node.NodeServer
import org.junit.After
import org.junit.Test

/** Clients of the node stand-in over loopback TCP and WebSocket, through the project's C2N code. */
class C2nNodeTest {
    init {
        initCrypto()
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others; stop cancels the whole
     * scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val node = NodeServer(host = InetAddress.getLoopbackAddress().hostAddress)
    /**
     * Start runs at construction and returns the endpoints used below by index: 0 for binary
     * WebSocket, 1 for text WebSocket and 2 for TCP.
     */
    private val endpoints = runBlocking { node.start() }
    private val nodeKey = BinaryData.of(node.nodeSigningKey.verifyingKey.keyBytes)
    private val tcpDriver = C2nTcpConnectionDriver()
    private val http = HttpClient(io.ktor.client.engine.cio.CIO) { install(WebSockets) }

    @After
    fun stop() = runBlocking {
        scope.cancel()
        http.close()
        tcpDriver.close()
        node.stop()
    }

    /**
     * Bounds every test at 30 seconds, so a lost delivery fails the test instead of hanging on
     * incoming.first().
     */
    private fun test(body: suspend () -> Unit) = runBlocking { withTimeout(30_000) { body() } }

    /**
     * Defaults to a fresh client key and the real node key. When endpointId is given, it names the
     * endpoint whose commits carry over to later connections, as the commit test shows.
     */
    private suspend fun connectTcp(
        key: SigningSecretKey = SigningSecretKey.new(),
        pinned: BinaryData = nodeKey,
        endpointId: BinaryData? = null,
    ) = C2nClientSession.connect(scope, tcpDriver.connect(endpoints[2]), key, pinned, endpointId)

    private fun principal(key: SigningSecretKey) = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))

    @Test
    fun connectsOverTcpAndWebSocketWithThePinnedNodeKey() = test {
        assertEquals(ConnectionState.CONNECTED, connectTcp().connectionState.value)
        for ((endpoint, mode) in listOf(endpoints[0] to C2nWebSocketMode.BINARY, endpoints[1] to C2nWebSocketMode.TEXT_BASE64)) {
            // The driver's factory opens a WebSocket session at the endpoint's address through the
            // shared Ktor client.
            val connection = C2nWebSocketConnectionDriver(mode) { http.webSocketSession(it.address) }.connect(endpoint)
            val session = C2nClientSession.connect(scope, connection, SigningSecretKey.new(), nodeKey)
            assertEquals(ConnectionState.CONNECTED, session.connectionState.value)
        }
    }

    @Test
    fun aWrongPinnedNodeKeyIsRefused() = test {
        val wrong = BinaryData.of(SigningSecretKey.new().verifyingKey.keyBytes)
        val connection = tcpDriver.connect(endpoints[2])
        assertFailsWith<IllegalArgumentException> { C2nClientSession.connect(scope, connection, SigningSecretKey.new(), wrong) }
        // A refused pin also closes the connection it was given.
        assertEquals(ConnectionState.CLOSED, connection.connectionState.value)
    }

    @Test
    fun aWildcardBoundTcpProviderAdvertisesAnAddressToConnectTo() = test {
        // Bind port 0 lets the system choose a port, and the reported address must be a concrete
        // host rather than the any-local address.
        val provider = C2nTcpConnectionProvider(bindPorts = listOf(0))
        val address = provider.start().single().address
        provider.close()
        // Cutting at the last colon drops the port and leaves the host; the address itself is the
        // failure message.
        assertFalse(InetAddress.getByName(address.substringBeforeLast(':')).isAnyLocalAddress, address)
    }

    @Test
    fun pingIsAnswered() = test {
        // The HTTP origin comes from the WebSocket endpoint by swapping the scheme and cutting at
        // /c2n, so ping is asked of the same server.
        val origin = endpoints[0].address.replace("ws://", "http://").substringBefore("/c2n")
        val ping = Json.decodeFromString(C2nPingResponse.serializer(), http.get("$origin/c2n/ping").bodyAsText())
        assertTrue(ping.acceptC2n)
        assertEquals("online", ping.status)
    }

    @Test
    fun aBlockReachesTheSecondClientOnItsPortWithFromStamped() = test {
        val aliceKey = SigningSecretKey.new()
        val bobKey = SigningSecretKey.new()
        val alice = connectTcp(aliceKey).open()
        // Bob opens on port 410, so alice's block sent to that port reaches him.
        val bob = connectTcp(bobKey).open(410u)
        val payload = BinaryData.fromUtf8("hello")
        val published = alice.publish(ClientBlock(port = 410u, recipients = listOf(principal(bobKey)), payload = payload))
        val received = bob.incoming.first()
        assertEquals(principal(aliceKey), received.fromId)
        assertEquals(alice.port, received.fromPort)
        assertEquals(410.toUShort(), received.delivered.block.port)
        assertEquals(payload, received.payload)
        assertTrue(received.delivered.hasValidBlockId())
        // the node stamps from, so the delivered id is that of the stamped block
        assertTrue(published != received.delivered.blockId)
        // Committing the delivered block reports true.
        assertTrue(received.commit())
    }

    @Test
    fun aCommittedBlockIsNotDeliveredAgainToTheSameEndpoint() = test {
        val bobKey = SigningSecretKey.new()
        val lane = BinaryData.fromUtf8("lane")
        val alice = connectTcp()
        // Giving bob an endpointId lets a later connection with the same key and id continue after
        // his last commit.
        val bob = connectTcp(bobKey, endpointId = lane)
        fun block(text: String) = ClientBlock(recipients = listOf(principal(bobKey)), payload = BinaryData.fromUtf8(text))
        alice.publish(block("first"))
        bob.commit(bob.incoming.first().blockId)
        alice.publish(block("second"))
        // The second block is received but not committed, so it must arrive again on the next
        // connection, while the committed first block must not.
        bob.incoming.first()
        bob.close()
        val again = connectTcp(bobKey, endpointId = lane)
        assertEquals("second", again.incoming.first().block.payload.toByteArray().decodeToString())
        // 300 ms of silence after that shows that nothing else, the first block included, was
        // delivered again.
        assertNull(withTimeoutOrNull(300) { again.incoming.first() })
    }

    @Test
    fun autoReconnectReplacesADroppedConnection() = test {
        var last: C2nByteConnection? = null
        // The factory records each new connection in last, so the test can drop the current
        // connection and notice when another replaces it.
        val session = AutoReconnectC2nClientSession(
            scope = scope,
            delegateFactory = { tcpDriver.connect(endpoints[2]).also { last = it } },
            expectedNodeSigningKey = nodeKey,
            clientSigningKey = SigningSecretKey.new(),
            reconnectDelayMs = 50,
        )
        session.connectionState.first { it == ConnectionState.CONNECTED }
        val dropped = last!!
        dropped.close()
        // Waits until a different connection exists and the session reports CONNECTED again.
        while (last === dropped || session.connectionState.value != ConnectionState.CONNECTED) delay(20)
        // The block is addressed to the session's own principal, so the same session must receive
        // it, which shows the replacement connection carries traffic both ways.
        val block = ClientBlock(recipients = listOf(session.authenticationPrincipalId), payload = BinaryData.fromUtf8("x"))
        session.publish(block)
        assertEquals(block.payload, session.incoming.first().block.payload)
        session.close()
    }

    @Test
    fun theFanoutHandsEachBlockToTheChildWhoseFilterTakesIt() = test {
        val bobKey = SigningSecretKey.new()
        val alice = connectTcp()
        val fanout = ClientSessionFanout(connectTcp(bobKey))
        // A block that reaches the session before the first open waits for it.
        alice.publish(ClientBlock(port = 411u, recipients = listOf(principal(bobKey)), payload = BinaryData.fromUtf8("early")))
        // Gives the early block time to reach the fanout before any child is opened.
        delay(500)
        val messenger = fanout.open { it.block.port == 411.toUShort() }
        val rpc = fanout.open { it.block.port == 43042.toUShort() }
        // The 43042 block is published before the 411 one, yet messenger still gets the held early
        // block first and its own block after it.
        for (port in listOf<UShort>(43042u, 411u)) {
            alice.publish(ClientBlock(port = port, recipients = listOf(principal(bobKey)), payload = BinaryData.fromUtf8("$port")))
        }
        assertEquals(BinaryData.fromUtf8("early"), messenger.incoming.first().block.payload)
        assertEquals(411.toUShort(), messenger.incoming.first().block.port)
        assertEquals(43042.toUShort(), rpc.incoming.first().block.port)
        fanout.close()
    }
}
