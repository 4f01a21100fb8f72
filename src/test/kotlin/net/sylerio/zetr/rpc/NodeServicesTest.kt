/*
 * Runs the vault, admin-invite and diagnostics clients against a NodeServer on the loopback
 * address. Each test opens fresh C2n sessions to the node over TCP. JUnit builds a new instance
 * for each test method, so every test gets its own node, driver and scope, and stop() tears all
 * three down afterwards. The node is started in a field initializer, so its endpoints exist before
 * any test body runs. Test bodies go through `test`, which bounds each one at 30 seconds.
 */
package net.sylerio.zetr.rpc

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
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId.TESTONLY
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.rpc.AdminAccessInviteUsage.ONE_TIME
import node.NodeServer
import org.junit.After
import org.junit.Test

/** The service clients against the node stand-in's own services, addressed as the app addresses them. */
class NodeServicesTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so crypto is set up
     * before the node and its keys are built below.
     */
    init {
        initCrypto()
    }

    /**
     * A SupervisorJob keeps the failure of one session coroutine from cancelling the others.
     * stop() cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val node = NodeServer(
        host = InetAddress.getLoopbackAddress().hostAddress,
        vaultPolicy = VaultPolicyConfig(allowTestOnlyProfile = true),
    )
    /**
     * The node starts during construction, and the returned endpoint list is indexed by session().
     */
    private val endpoints = runBlocking { node.start() }
    private val tcpDriver = C2nTcpConnectionDriver()

    /**
     * The scope is cancelled first so session coroutines stop before the driver and the node they
     * run on are closed.
     */
    @After
    fun stop() = runBlocking {
        scope.cancel()
        tcpDriver.close()
        node.stop()
    }

    /**
     * The 30 000 ms timeout turns a hang into a TimeoutCancellationException that fails the test.
     */
    private fun test(body: suspend () -> Unit) = runBlocking { withTimeout(30_000) { body() } }

    /**
     * Connects to the third endpoint the node returned and passes the node's verifying key bytes
     * to connect. A fresh default key makes every call a new principal unless a key is given.
     */
    private suspend fun session(key: SigningSecretKey = SigningSecretKey.new()) = C2nClientSession.connect(
        scope, tcpDriver.connect(endpoints[2]), key, BinaryData.of(node.nodeSigningKey.verifyingKey.keyBytes),
    )

    @Test
    fun vaultBackupRestoreAndTakenAlias() = test {
        // The same key signs the session and the backup, so the vault owner and the session
        // principal match.
        val key = SigningSecretKey.new()
        val vault = VaultClient(session(key), remoteId = node.nodePrincipalId)
        val snapshot = VaultSnapshot(BinaryData.fromUtf8("identity"))
        assertTrue(vault.checkAliasAvailability(AliasAvailabilityCheckRequest("alice", "r")).available)
        // The TESTONLY KDF profile is accepted only because the node was built with
        // allowTestOnlyProfile = true.
        val backup = vault.backupSnapshotAuto("alice", "r", "pass", snapshot, BinaryData.random(32), key, TESTONLY)
        assertTrue(backup.putVault.accepted && backup.putAlias.accepted)
        // "Alice" counts as taken once "alice" is backed up, so the alias check ignores case.
        assertFalse(vault.checkAliasAvailability(AliasAvailabilityCheckRequest("Alice", "r")).available)
        assertEquals(snapshot, vault.restoreSnapshotByAlias("alice", "r", "pass"))
        // A wrong passphrase yields null rather than an exception.
        assertNull(vault.restoreSnapshotByAlias("alice", "r", "wrong"))
        // another owner can't take the alias over
        val mallory = SigningSecretKey.new()
        // Mallory signs with her own key, so her alias write is refused. The restore at the end
        // still works with the first owner's passphrase.
        val taken = VaultClient(session(mallory), remoteId = node.nodePrincipalId)
            .backupSnapshotAuto("alice", "r", "pass2", snapshot, BinaryData.random(32), mallory, TESTONLY)
        assertFalse(taken.putAlias.accepted)
        assertEquals(snapshot, vault.restoreSnapshotByAlias("alice", "r", "pass"))
    }

    @Test
    fun anInviteRedeemsOnce() = test {
        // The invite is created directly on the node's admin service rather than over RPC, with
        // ONE_TIME usage and a payload that the redeemer gets back.
        val invite = node.services.admin.createInvite(node.nodePrincipalId, RightsTier.KNOWN, Long.MAX_VALUE / 2, BinaryData.fromUtf8("contacts"), ONE_TIME)
        // A fresh session is a new principal at GUEST, and redeeming raises it to KNOWN.
        val first = AdminClient(session(), node.nodePrincipalId.value).redeemInvite(invite.code)
        assertEquals(RightsTier.GUEST to RightsTier.KNOWN, first.previousTier to first.currentTier)
        assertEquals(BinaryData.fromUtf8("contacts"), first.invitePayload)
        // A different principal reuses the spent code, and both refusals arrive as RemoteException
        // carrying a code.
        val again = AdminClient(session(), node.nodePrincipalId.value)
        assertEquals("invite-used", assertFailsWith<RemoteException> { again.redeemInvite(invite.code) }.code)
        assertEquals("invite-not-found", assertFailsWith<RemoteException> { again.redeemInvite("nope") }.code)
    }

    @Test
    fun diagnosticsUploadGivesAnIncidentThatResolves() = test {
        // No remote id is given here, unlike the clients that RpcOverNodeTest points at a served
        // port.
        val client = DiagnosticsClient(session())
        val incident = client.upload("jvm", "1.0", "log text")
        assertTrue(incident.incidentId.isNotBlank())
        assertTrue(client.resolve(incident.incidentId).success)
        // An unknown incident id gives success = false rather than throwing.
        assertFalse(client.resolve("unknown").success)
    }
}
