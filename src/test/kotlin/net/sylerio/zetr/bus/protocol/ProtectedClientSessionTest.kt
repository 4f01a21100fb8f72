/*
 * Tests end-to-end protected sessions layered on client sessions of a loopback NodeServer. Each
 * Client connects over TCP, opens a protected session with a key resolver and a config, and copies
 * the session's incoming blocks into an unbounded inbox that next reads. The tests cover sealing
 * between two clients, fan-out and fallback across outbound routes with claim release, refusal of
 * tampered and replayed envelopes, a session key rotation between two key tables, and the checks
 * applied to rotation inits. Publishing through raw lets a test send hand-sealed blocks without
 * alice's protected layer.
 */
package net.sylerio.zetr.bus.protocol

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import node.NodeServer
import org.junit.After
import org.junit.Test

/** Protected sessions of clients of the node stand-in: sealing, routes, replay cache, key rotation. */
class ProtectedClientSessionTest {
    init {
        initCrypto()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val node = NodeServer(host = InetAddress.getLoopbackAddress().hostAddress)
    private val endpoints = runBlocking { node.start() }
    private val nodeKey = BinaryData.of(node.nodeSigningKey.verifyingKey.keyBytes)
    private val tcpDriver = C2nTcpConnectionDriver()

    @After
    fun stop() = runBlocking {
        scope.cancel()
        tcpDriver.close()
        node.stop()
    }

    private fun test(body: suspend () -> Unit) = runBlocking { withTimeout(30_000) { body() } }

    /**
     * open must run before send or next, since raw and session are lateinit; the collecting
     * coroutine lives in the test scope, which stop cancels.
     */
    private inner class Client(val key: SigningSecretKey = SigningSecretKey.new()) {
        val id = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))
        lateinit var raw: C2nClientSession
        lateinit var session: ClientSession
        /**
         * Unlimited capacity, so the collector never suspends while a test is not yet reading.
         */
        val inbox = Channel<DeliveredClientBlock>(Channel.UNLIMITED)

        suspend fun open(resolver: E2eSharedKeyResolver, config: E2eProtectionConfig = E2eProtectionConfig()) = apply {
            raw = C2nClientSession.connect(scope, tcpDriver.connect(endpoints[2]), key, nodeKey)
            session = raw.openProtectedSession(resolver, config)
            scope.launch { session.incoming.collect { inbox.send(it) } }
        }

        suspend fun send(to: PrincipalId, text: String) =
            session.publish(ClientBlock(port = 411u, recipients = listOf(to), payload = BinaryData.fromUtf8(text)))

        suspend fun next(): String = inbox.receive().block.payload.toByteArray().decodeToString()
    }

    /**
     * Only route resolution and claim release do anything here; every key lookup returns null, so
     * the session can get keys only from the listed routes. released records claim ids in call
     * order for the asserts.
     */
    private class Routes(private val routes: List<E2eOutboundRoute>) : E2eRoutingResolver {
        val released = mutableListOf<BinaryData>()
        override suspend fun resolveSharedKey(remote: PrincipalId): BinaryData? = null
        override suspend fun resolveForOutbound(remote: PrincipalId): E2eOutboundKeyMaterial? = null
        override suspend fun resolveForInboundHandshake(
            sender: PrincipalId,
            senderEphemeralPublic: BinaryData,
            recipientPrekeyId: BinaryData,
            recipientPrekeyClaimId: BinaryData?,
            wrappedSharedKey: BinaryData?,
        ): BinaryData? = null
        /**
         * Returns the routes in the given order, capped at maxRoutes.
         */
        override suspend fun resolveRoutesForOwner(owner: PrincipalId, maxRoutes: Int) = routes.take(maxRoutes)
        override suspend fun releaseRouteClaim(owner: PrincipalId, claimId: BinaryData) {
            released += claimId
        }
    }

    /** Session keys per remote, active first, as a lifecycle resolver keeps them. */
    private class KeyTable(remote: PrincipalId, key: BinaryData, generatedAtSec: Long) :
        E2eSharedKeyResolver, E2eSessionKeyLifecycleResolver {
        /**
         * Starts with one key per remote, its id derived from the key bytes; the first entry in
         * each list is the active key.
         */
        val keys = ConcurrentHashMap(mapOf(remote to listOf(E2eSessionSharedKey(deriveSessionKeyId(key), key, generatedAtSec))))
        override suspend fun resolveSharedKey(remote: PrincipalId) = getActiveSessionKey(remote)?.sharedKey
        /**
         * Active means first in the list; this is null for an unknown remote.
         */
        override suspend fun getActiveSessionKey(remote: PrincipalId) = keys[remote]?.first()
        override suspend fun getInboundSessionKeys(remote: PrincipalId) = keys[remote].orEmpty()
        /**
         * Puts the new key first and keeps the earlier keys after it. Each earlier key gets
         * retainPreviousUntilSec as its inbound retention limit, and all of them are still
         * returned by getInboundSessionKeys.
         */
        override suspend fun installNegotiatedSessionKey(
            remote: PrincipalId,
            sharedKey: BinaryData,
            generatedAtSec: Long,
            retainPreviousUntilSec: Long?,
        ) = E2eSessionSharedKey(deriveSessionKeyId(sharedKey), sharedKey, generatedAtSec).also { installed ->
            keys[remote] = listOf(installed) + keys[remote].orEmpty().map { it.copy(inboundRetainUntilSec = retainPreviousUntilSec) }
        }
    }

    @Test
    fun twoClientsExchangeProtectedBlocks() = test {
        // Both sides hold the same static key for each other, so each can open what the other
        // seals.
        val key = BinaryData.random(32)
        val alice = Client()
        val bob = Client()
        alice.open(StaticE2eSharedKeyResolver(mapOf(bob.id to key)))
        bob.open(StaticE2eSharedKeyResolver(mapOf(alice.id to key)))
        alice.send(bob.id, "hello bob")
        assertEquals("hello bob", bob.next())
        bob.send(alice.id, "hello alice")
        assertEquals("hello alice", alice.next())
    }

    @Test
    fun fanOutReachesEveryRouteAndReleasesTheClaimOfTheOneThatFailed() = test {
        val (k1, k2) = List(2) { BinaryData.random(32) }
        val claim = BinaryData.random(16)
        val alice = Client()
        val phone = Client()
        val laptop = Client()
        // Phone has one route with k1. Laptop has two routes with k2: one whose claim expires at 1
        // ms and one with no claim. With FANOUT_ALL the message must reach both devices, and the
        // claimed route's id must be the only one released.
        val routes = Routes(listOf(
            E2eOutboundRoute(phone.id, E2eOutboundKeyMaterial(k1)),
            E2eOutboundRoute(laptop.id, E2eOutboundKeyMaterial(k2, recipientPrekeyClaimId = claim, recipientPrekeyClaimExpiresAtMs = 1)),
            E2eOutboundRoute(laptop.id, E2eOutboundKeyMaterial(k2)),
        ))
        alice.open(routes, E2eProtectionConfig(deliveryMode = E2eDeliveryMode.FANOUT_ALL))
        phone.open(StaticE2eSharedKeyResolver(mapOf(alice.id to k1)))
        laptop.open(StaticE2eSharedKeyResolver(mapOf(alice.id to k2)))
        alice.send(phone.id, "to every device")
        assertEquals("to every device", phone.next())
        assertEquals("to every device", laptop.next())
        assertEquals(listOf(claim), routes.released)
    }

    @Test
    fun theFallbackRouteIsUsedWhenThePrimaryHasNoUsableKey() = test {
        val key = BinaryData.random(32)
        val expiredClaim = BinaryData.random(16)
        val alice = Client()
        val bob = Client()
        // The first route has a random key and a claim that expired at 1 ms, so only the second
        // route, with the key bob holds, can reach him; the first route's claim ends up released.
        val routes = Routes(listOf(
            E2eOutboundRoute(bob.id, E2eOutboundKeyMaterial(BinaryData.random(32), recipientPrekeyClaimId = expiredClaim, recipientPrekeyClaimExpiresAtMs = 1)),
            E2eOutboundRoute(bob.id, E2eOutboundKeyMaterial(key)),
        ))
        alice.open(routes)
        bob.open(StaticE2eSharedKeyResolver(mapOf(alice.id to key)))
        alice.send(bob.id, "via fallback")
        assertEquals("via fallback", bob.next())
        assertEquals(listOf(expiredClaim), routes.released)
    }

    @Test
    fun aTamperedAndAReplayedEnvelopeAreRefused() = test {
        val key = BinaryData.random(32)
        val alice = Client()
        val bob = Client()
        alice.open(StaticE2eSharedKeyResolver(mapOf(bob.id to key)))
        bob.open(StaticE2eSharedKeyResolver(mapOf(alice.id to key)))
        // Seals by hand with the codec, binding the payload to this block and to alice and bob, so
        // that raw publishing can send crafted envelopes.
        fun sealed(text: String): ClientBlock {
            val block = ClientBlock(port = 411u, recipients = listOf(bob.id), payload = BinaryData.fromUtf8(text))
            return block.copy(payload = E2eEnvelopeCodec.seal(block.payload, block, alice.id, bob.id, key))
        }
        val tampered = sealed("tampered").let { block ->
            val bytes = block.payload.toByteArray()
            // Flips the lowest bit of the last byte of the sealed payload; bob must drop this
            // block.
            bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
            block.copy(payload = BinaryData.of(bytes))
        }
        val first = sealed("first")
        alice.raw.publish(tampered)
        alice.raw.publish(first)
        // A copy of first under a new messageId must not be delivered again, so only first and
        // second reach bob's inbox.
        alice.raw.publish(first.copy(messageId = BinaryData.random(9)))
        alice.raw.publish(sealed("second"))
        assertEquals("first", bob.next())
        assertEquals("second", bob.next())
    }

    @Test
    fun aKeyRotationCompletesAndMessagesFlowOnBothSidesOfIt() = test {
        val key = BinaryData.random(32)
        // Keys made 100 seconds ago are past maxKeyAgeSec 10 but well under hardMaxKeyAgeSec 1000,
        // so a rotation is due while the old key still works.
        val longAgo = System.currentTimeMillis() / 1000 - 100
        // Sorting by id makes low the lower principal, the side expected to start the rotation.
        val (low, high) = listOf(Client(), Client()).sortedBy { it.id }
        val lowKeys = KeyTable(high.id, key, longAgo)
        val highKeys = KeyTable(low.id, key, longAgo)
        fun rotation(client: Client) = E2eProtectionConfig(
            sessionRotation = E2eSessionRotationConfig(true, maxKeyAgeSec = 10, hardMaxKeyAgeSec = 1000, signingKey = client.key),
        )
        low.open(lowKeys, rotation(low))
        high.open(highKeys, rotation(high))
        // the key is past its age, so the lower principal starts a rotation before sending
        low.send(high.id, "before")
        assertEquals("before", high.next())
        val oldKeyId = deriveSessionKeyId(key)
        // Waits until low has a new active key and high's active key has the same id, meaning both
        // sides have installed the negotiated key.
        while (lowKeys.getActiveSessionKey(high.id)?.keyId == oldKeyId ||
            highKeys.getActiveSessionKey(low.id)?.keyId != lowKeys.getActiveSessionKey(high.id)?.keyId
        ) delay(20)
        // High's shared key for low now differs from the original, so the rotation replaced it.
        assertNotEquals(key, highKeys.resolveSharedKey(low.id))
        // Messages in both directions after the rotation check that each side seals and opens with
        // the new key.
        high.send(low.id, "after, to low")
        assertEquals("after, to low", low.next())
        low.send(high.id, "after, to high")
        assertEquals("after, to high", high.next())
    }

    @Test
    fun aForgedOrStaleRotationInitIsConsumedUnansweredWhileAValidOneIsAcked() = test {
        val key = BinaryData.random(32)
        val now = System.currentTimeMillis() / 1000
        val alice = Client()
        val bob = Client()
        alice.open(StaticE2eSharedKeyResolver(mapOf(bob.id to key)))
        // Only bob has a key table with rotation enabled, so his side is the one that judges the
        // inits alice sends.
        bob.open(KeyTable(alice.id, key, now), E2eProtectionConfig(sessionRotation = E2eSessionRotationConfig(true, signingKey = bob.key)))
        // Builds a rotation init signed by signer, wraps it as a rotation control between the two
        // control ports, and seals it under the shared key, so the three inits below differ only
        // in signer, timestamp and nonce.
        fun init(signer: SigningSecretKey, timestampSec: Long, nonce: BinaryData = BinaryData.random(16)): ClientBlock {
            val unsigned = E2eRotateInitUnsigned(alice.id, bob.id, deriveSessionKeyId(key), BinaryData.random(32), nonce, timestampSec)
            val init = with(unsigned) { E2eRotateInit(from, to, oldKeyId, initEphemeralPublic, nonce, timestampSec, signRotation(signer, rotateInitPayload(this))) }
            val block = ClientBlock(fromPort = 65533u, port = 65534u, recipients = listOf(bob.id), payload = encodeRotationControl(E2eRotationControl(init = init)))
            return block.copy(payload = E2eEnvelopeCodec.seal(block.payload, block, alice.id, bob.id, key))
        }
        val validNonce = BinaryData.random(16)
        // Signed by an unrelated key, so the signature does not match alice.
        alice.raw.publish(init(SigningSecretKey.new(), now))
        // Right signer, but the timestamp is an hour old.
        alice.raw.publish(init(alice.key, now - 3600))
        // The valid init; its nonce is the one the ack must echo.
        alice.raw.publish(init(alice.key, now, validNonce))
        alice.send(bob.id, "plain")
        // controls never reach the app, and only the valid init gets an ack
        assertEquals("plain", bob.next())
        // The only item in alice's inbox is bob's ack on the rotation control port, and its nonce
        // must be validNonce.
        val answer = alice.inbox.receive().block
        assertEquals(E2E_ROTATION_CONTROL_PORT.toUShort(), answer.port)
        assertEquals(validNonce, decodeRotationControl(answer.payload)?.ack?.nonce)
    }
}
