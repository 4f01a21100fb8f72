/*
 * Gives tests a NodeServer on loopback and opens client sessions to it over TCP, so RPC servers
 * and clients talk through the node. Subclasses call serve to expose a local interface on a port
 * under a fresh principal, and session or reconnectingSession to connect clients. stop closes
 * servers, then cancels the shared scope, then closes the TCP driver and finally stops the node.
 * InMemorySelfStore is one such served interface: it keeps heads and blobs in maps and stores a
 * mutation only when the owner, the signatures and the expected head hash all check out.
 */
package net.sylerio.zetr.rpc

import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.AutoReconnectC2nClientSession
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreCrypto
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.INVALID_SIGNATURE
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.OWNER_MISMATCH
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.STALE_HEAD
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead
import net.sylerio.zetr.bus.protocol.selfStoredBlobHash
import net.sylerio.zetr.bus.protocol.selfStoredHeadHash
import node.NodeServer
import org.junit.After

/** RpcServers and RpcClients on separate client sessions of the node stand-in (loopback TCP). */
abstract class NodeRpcTestBase {
    /**
     * Crypto is initialised before the field initialisers below create keys and sessions.
     */
    init {
        initCrypto()
    }

    /**
     * A SupervisorJob keeps one failing child from cancelling the sessions and servers that share
     * this scope.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val node = NodeServer(host = InetAddress.getLoopbackAddress().hostAddress)
    /**
     * The node starts while the test instance is built; sessions connect to endpoint index 2 of
     * its result.
     */
    private val endpoints = runBlocking { node.start() }
    private val tcpDriver = C2nTcpConnectionDriver()
    private val servers = mutableListOf<RpcServer<String>>()

    @After
    fun stop() = runBlocking {
        servers.forEach { it.close() }
        scope.cancel()
        tcpDriver.close()
        node.stop()
    }

    /**
     * Each test body is bounded to 30 s, so a missed message fails the test instead of hanging it.
     */
    protected fun test(body: suspend () -> Unit) = runBlocking { withTimeout(30_000) { body() } }

    /**
     * Each session pins the node's verifying key and signs as key, so its client id follows from
     * that key.
     */
    protected suspend fun session(key: SigningSecretKey = SigningSecretKey.new()) = C2nClientSession.connect(
        scope, tcpDriver.connect(endpoints[2]), key, BinaryData.of(node.nodeSigningKey.verifyingKey.keyBytes),
    )

    /** A session that connects again after a drop, as the app's. */
    protected fun reconnectingSession() = AutoReconnectC2nClientSession(
        scope, { tcpDriver.connect(endpoints[2]) }, BinaryData.of(node.nodeSigningKey.verifyingKey.keyBytes), SigningSecretKey.new(),
    )

    /** Serves [localInterface] on [port] of a new session; returns that session's principal. */
    protected suspend fun serve(port: UShort, localInterface: RpcLocalInterface<String>): PrincipalId {
        // Each served interface gets its own session with a fresh key, so its principal is
        // distinct from every caller's.
        val session = session()
        servers += RpcServer(localInterface, session, port, RpcServerConfig())
        return session.clientId.toPrincipalId()
    }
}

/** The self-store commands served from memory; the service checks the owner, both signatures and the expected head before it stores. */
class InMemorySelfStore {
    /**
     * Heads are keyed by slot id and blobs by their content hash; the maps are plain and
     * unsynchronized.
     */
    val heads = mutableMapOf<BinaryData, SelfStoredHead>()
    val blobs = mutableMapOf<BinaryData, SelfStoredBlob>()

    /**
     * Checks run in order: owner, then the head signature and the blob signature when a blob is
     * given, then the head hash. A null expected hash passes only for an empty slot, since a
     * missing head maps to null.
     */
    private fun refusal(ctx: RemoteCallContext, expected: BinaryData?, head: SelfStoredHead, blob: SelfStoredBlob?) = when {
        head.ownerPrincipalId != ctx.remotePrincipalId -> OWNER_MISMATCH
        !SelfStoreCrypto.verifyHead(head) || blob != null && !SelfStoreCrypto.verifyBlob(blob) -> INVALID_SIGNATURE
        heads[head.slotId]?.let(::selfStoredHeadHash) != expected -> STALE_HEAD
        else -> null
    }

    private fun store(head: SelfStoredHead, blob: SelfStoredBlob?) {
        // The new head replaces the slot's head; blobs are added and never removed.
        heads[head.slotId] = head
        blob?.let { blobs[selfStoredBlobHash(it)] = it }
    }

    val localInterface = RpcLocalInterface<String>().apply {
        on(SelfStoreRpc.GetHead) { _, req -> SelfStoreHeadGetResult(heads[req.slotId]) }
        on(SelfStoreRpc.GetBlob) { _, req -> SelfStoreBlobGetResult(blobs[req.blobHash]) }
        on(SelfStoreRpc.Put) { ctx, req ->
            val refused = refusal(ctx, req.expectedHeadHash, req.newHead, req.newBlob)
            if (refused == null) store(req.newHead, req.newBlob)
            SelfStoreMutationResult(refused == null, refused)
        }
        on(SelfStoreRpc.PutMulti) { ctx, req ->
            val refused = req.puts.firstNotNullOfOrNull { refusal(ctx, it.expectedHeadHash, it.newHead, it.newBlob) }
            if (refused == null) req.puts.forEach { store(it.newHead, it.newBlob) }
            SelfStorePutMultiResult(refused == null, refused)
        }
        on(SelfStoreRpc.Delete) { ctx, req ->
            val refused = refusal(ctx, req.expectedHeadHash, req.tombstoneHead, null)
            // A delete stores the tombstone head in place of the old one, so GetHead then returns
            // the tombstone rather than null.
            if (refused == null) store(req.tombstoneHead, null)
            SelfStoreMutationResult(refused == null, refused)
        }
    }
}
