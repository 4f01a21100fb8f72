/*
 * Runs protected end-to-end sessions between Principal helpers connected to a NodeServer on
 * loopback. Each principal holds an RPC session, used for its E2eClient and VaultClient, and a
 * messenger session wrapped by openProtectedSessionWithVaultBackedPrekeys. A coroutine on the
 * shared scope copies each received payload into the principal's inbox channel. Tests cover
 * two-way messages, a prekey replaced after it is consumed, and a restart in which prekeys come
 * back from the vault. Every principal registers itself, and stop() closes it before cancelling
 * the scope and stopping the node.
 */
package net.sylerio.zetr.rpc

import java.net.InetAddress
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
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
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId.TESTONLY
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import node.NodeServer
import org.junit.After
import org.junit.Test

/** Protected sessions over vault-backed prekeys, opened as the app opens them, between clients of the node stand-in. */
class VaultBackedPrekeySessionTest {
    init {
        initCrypto()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val node = NodeServer(
        host = InetAddress.getLoopbackAddress().hostAddress,
        vaultPolicy = VaultPolicyConfig(allowTestOnlyProfile = true),
    )
    private val endpoints = runBlocking { node.start() }
    private val tcpDriver = C2nTcpConnectionDriver()
    /**
     * Every Principal adds itself here on construction, so stop() can close it.
     */
    private val principals = mutableListOf<Principal>()

    @After
    fun stop() = runBlocking {
        // runCatching lets the remaining closes run when one fails. For example, close() on a
        // principal never opened fails at its uninitialized e2e.
        principals.forEach { runCatching { it.close() } }
        scope.cancel()
        tcpDriver.close()
        node.stop()
    }

    /**
     * Sixty seconds leaves room for the restart test's 2.1 s wait and its reconnects.
     */
    private fun test(body: suspend () -> Unit) = runBlocking { withTimeout(60_000) { body() } }

    /** One principal: a messenger and an RPC session, as the app keeps them; nothing received is committed. */
    private inner class Principal(
        val name: String,
        val rotation: E2ePrekeyRotationConfig = E2ePrekeyRotationConfig(),
        val protection: E2eSecretProtection = NoOpE2eSecretProtection,
    ) {
        /**
         * The key and vaultId are fixed for the Principal's lifetime, so reopening after close()
         * finds the same identity and vault.
         */
        val key = SigningSecretKey.new()
        val id = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))
        val vaultId = BinaryData.random(32)
        val inbox = Channel<String>(Channel.UNLIMITED)
        private val sessions = mutableListOf<ClientSession>()
        lateinit var e2e: E2eClient
        lateinit var session: ClientSession

        init {
            principals += this
        }

        /**
         * Both sessions of a principal connect to the same node endpoint. The name-and-endpoint
         * bytes passed last are the only difference between them.
         */
        private suspend fun connect(endpoint: String) = C2nClientSession.connect(
            scope, tcpDriver.connect(endpoints[2]), key, BinaryData.of(node.nodeSigningKey.verifyingKey.keyBytes),
            BinaryData.fromUtf8("$name-$endpoint"),
        ).also { sessions += it }

        /**
         * open() reassigns e2e and session, so it can be called again after close().
         */
        suspend fun open() = apply {
            val rpc = connect("rpc")
            e2e = E2eClient(rpc, node.nodePrincipalId)
            // The protected session is inserted at index 0, so close() closes it before the RPC
            // session that its E2E and vault clients use.
            session = connect("messenger").openProtectedSessionWithVaultBackedPrekeys(
                e2eClient = e2e,
                vaultClient = VaultClient(rpc, node.nodePrincipalId),
                storeConfig = E2eVaultStoreConfig(name, "test", "pass-$name", vaultId, key, TESTONLY, protection),
                runtime = E2eProtectedSessionRuntimeConfig(rotationConfig = rotation),
            ).also { sessions.add(0, it) }
            // The collector captures this session, so a later reopen that reassigns `session` does
            // not redirect it.
            val opened = session
            scope.launch { opened.incoming.collect { inbox.send(it.block.payload.toByteArray().decodeToString()) } }
        }

        /**
         * The list is cleared so that a later open() starts with only the new sessions.
         */
        suspend fun close() {
            e2e.close()
            sessions.forEach { it.close() }
            sessions.clear()
        }

        suspend fun send(to: Principal, text: String) =
            session.publish(ClientBlock(port = 411u, recipients = listOf(to.id), payload = BinaryData.fromUtf8(text)))

        /**
         * Taking a set ignores arrival order. A duplicate delivery would shrink the set below
         * count, and the comparison would fail.
         */
        suspend fun receive(count: Int) = List(count) { inbox.receive() }.toSet()

        /**
         * Returns the signed prekey ids that the node currently publishes for owner.
         */
        suspend fun bundleIds(owner: Principal = this) = e2e.getPrekeyBundles(owner.id, true).map { it.signedPrekeyId }
    }

    @Test
    fun twoPrincipalsExchangeMessagesBothWays() = test {
        val alice = Principal("alice").open()
        val bob = Principal("bob").open()
        alice.send(bob, "hello bob")
        assertEquals(setOf("hello bob"), bob.receive(1))
        bob.send(alice, "hello alice")
        bob.send(alice, "again")
        assertEquals(setOf("hello alice", "again"), alice.receive(2))
    }

    @Test
    fun aClaimedAndConsumedPrekeyIsReplenished() = test {
        val alice = Principal("alice", E2ePrekeyRotationConfig(checkIntervalMs = 200)).open()
        val bob = Principal("bob").open()
        // Bob claims and consumes alice's only prekey. The loop then polls every 100 ms until her
        // rotation, which checks every 200 ms, publishes a new one.
        val claimed = bob.e2e.claimPrekeys(alice.id).claims.single()
        bob.e2e.consumePrekey(claimed.bundle.signedPrekeyId, claimed.claimId)
        var fresh = bob.bundleIds(alice)
        while (fresh.isEmpty()) {
            delay(100)
            fresh = bob.bundleIds(alice)
        }
        // The replacement has a different id from the consumed prekey.
        assertNotEquals(claimed.bundle.signedPrekeyId, fresh.single())
        bob.send(alice, "to the new prekey")
        assertEquals(setOf("to the new prekey"), alice.receive(1))
    }

    @Test
    fun messagesSentWhileOfflineArriveAfterARestartFromTheVault() = test {
        // bob's first prekey expires after 2 s and is then rotated, but kept for decryption for a minute;
        // his prekey secrets are sealed under a passphrase in the vault
        val rotation = E2ePrekeyRotationConfig(keyTtlMs = 2_000, rotateBeforeExpiryMs = 0, privatePrekeyRetentionMs = 60_000)
        val bob = Principal("bob", rotation, PassphraseE2eSecretProtection("sealing passphrase")).open()
        val alice = Principal("alice").open()
        // Right after the first open, bob publishes a single prekey.
        val firstPrekey = bob.bundleIds().single()
        alice.send(bob, "before")
        assertEquals(setOf("before"), bob.receive(1))
        bob.close()
        // 2.1 s is past the 2 s keyTtlMs, so the first prekey has expired while bob is closed.
        delay(2_100)
        // alice still reaches bob's expired prekey while bob is away
        alice.send(bob, "while away")
        // a fresh store: prekeys and sessions come back from the vault; the node hands on what bob never committed
        bob.open()
        // "before" arrives again because it was never committed.
        assertEquals(setOf("before", "while away"), bob.receive(2))
        // the expired prekey was rotated: a newer one is published beside it
        val published = bob.bundleIds()
        assertTrue(firstPrekey in published && published.size > 1)
        bob.send(alice, "back")
        assertEquals(setOf("back"), alice.receive(1))
    }
}
