/*
 * Tests RPC clients and servers that talk through sessions on a node, using test, session, serve,
 * reconnectingSession and scope inherited from NodeRpcTestBase. Handlers are registered on an
 * RpcLocalInterface, and serve puts that interface on a port. A client built with serve's result
 * as its address then calls it. Other tests cover remote error codes, calls after a reconnect, a
 * forged reply built from raw RpcWireCodec messages, pull-block upload and decryption, and
 * PersonalSelfStore's signed records under concurrent writers.
 */
package net.sylerio.zetr.rpc

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ConnectionState.CONNECTED
import net.sylerio.zetr.bus.protocol.DiagnosticsPorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStorePorts
import net.sylerio.zetr.bus.protocol.SelfStoredHeadState.DELETED
import net.sylerio.zetr.bus.protocol.open
import org.junit.Test

class RpcOverNodeTest : NodeRpcTestBase() {
    @Test
    fun anRpcServerAnswersAClientOnAnotherSession() = test {
        val diagnostics = RpcLocalInterface<String>()
        // The incident id carries the caller's principal in hex, so the answer shows which
        // principal the server saw. For this call it reads "jvm/log text/<caller hex>".
        diagnostics.on(DiagnosticsRpc.upload) { ctx, req ->
            DiagnosticsUploadResult("${req.platform}/${req.log}/${ctx.remotePrincipalId.toHex()}", 60)
        }
        val server = serve(DiagnosticsPorts.DIAGNOSTICS_RPC, diagnostics)
        val caller = session()
        val result = DiagnosticsClient(caller, server).upload("jvm", "1.0", "log text")
        // The server's ctx.remotePrincipalId equals the calling session's clientId.
        assertEquals("jvm/log text/${caller.clientId.toHex()}", result.incidentId)
    }

    @Test
    fun unknownCommandsAndHandlerFailuresReachTheCallerAsRemoteExceptions() = test {
        val diagnostics = RpcLocalInterface<String>()
        diagnostics.on(DiagnosticsRpc.upload) { _, req ->
            if (req.notes == "refuse") throw RemoteException("refused", "no uploads") else error("disk full")
        }
        val client = DiagnosticsClient(session(), serve(DiagnosticsPorts.DIAGNOSTICS_RPC, diagnostics))
        // resolve has no handler registered, so the call fails with "not-found".
        assertEquals("not-found", assertFailsWith<RemoteException> { client.resolve("x") }.code)
        val refused = assertFailsWith<RemoteException> { client.upload("jvm", "1", "l", notes = "refuse") }
        assertEquals("refused" to "no uploads", refused.code to refused.text)
        val failed = assertFailsWith<RemoteException> { client.upload("jvm", "1", "l") }
        assertEquals("unexpected-error" to "disk full", failed.code to failed.text)
    }

    @Test
    fun anRpcClientGetsRepliesAgainAfterItsSessionReconnects() = test {
        val diagnostics = RpcLocalInterface<String>()
        diagnostics.on(DiagnosticsRpc.upload) { _, req -> DiagnosticsUploadResult(req.log, 60) }
        val caller = reconnectingSession()
        // maxWait bounds each call at 5 seconds, so a reply lost in the reconnect fails the test
        // instead of hanging.
        val client = DiagnosticsClient(caller, serve(DiagnosticsPorts.DIAGNOSTICS_RPC, diagnostics), RpcClientConfig(maxWait = 5.seconds))
        assertEquals("before", client.upload("jvm", "1", "before").incidentId)
        caller.forceReconnect()
        // Waits for CONNECTED before the second call, so it does not race the reconnect.
        caller.connectionState.first { it == CONNECTED }
        assertEquals("after", client.upload("jvm", "1", "after").incidentId)
    }

    @Test
    fun aReplyFromAnotherPrincipalIsDropped() = test {
        val port = DiagnosticsPorts.DIAGNOSTICS_RPC
        // Three sessions are opened: a raw server principal, a forger that opens the same port,
        // and the caller. No RPC server is involved here.
        val server = session()
        val serverPort = server.open(port)
        val mallory = session().open(port)
        val caller = session()
        // the server sends a forged reply from mallory first, then its own
        scope.launch {
            // Reads the caller's first request and takes its serial, so both replies match the
            // pending call.
            val request = serverPort.incoming.first()
            val serial = RpcWireCodec.decodeInvocation(request.payload).body.serial
            // The forged reply from mallory goes out first. Replies are routed back through the
            // request's fromPort and fromId.
            for ((from, incidentId) in listOf(mallory to "forged", serverPort to "real")) {
                val ok = Command.Result.Ok(serial, DiagnosticsRpc.upload.serializeResult(DiagnosticsUploadResult(incidentId, 1)))
                from.publish(ClientBlock(port = request.fromPort, recipients = listOf(request.fromId), payload = RpcWireCodec.encodeResult(ok)))
            }
        }
        // The client is addressed to the server's principal, so only the second reply may complete
        // the call. It must yield "real", not "forged".
        val client = DiagnosticsClient(caller, server.clientId.toPrincipalId(), RpcClientConfig(maxWait = 10.seconds))
        assertEquals("real", client.upload("jvm", "1", "l").incidentId)
    }

    @Test
    fun pullBlocksUploadFetchAndDecrypt() = test {
        val blocks = mutableMapOf<BinaryData, BinaryData>()
        val pullBlocks = RpcLocalInterface<String>()
        // The server side keeps uploaded blocks in a map keyed by block id. fetch returns null for
        // an id it never stored.
        pullBlocks.on(PullBlockRpc.upload) { _, req -> blocks[req.blockId] = req.payload; PullBlockUploadResult(true) }
        pullBlocks.on(PullBlockRpc.fetch) { _, req -> PullBlockFetchResult(blocks[req.blockId]) }
        val client = PullBlockClient(session(), serve(PullBlockPorts.PULL_BLOCK_RPC, pullBlocks))
        val data = ByteArray(2500) { it.toByte() }
        // 2500 bytes at a blockSize of 1000 give ceil(2500 / 1000) = 3 blocks.
        val meta = client.uploadFileAsPullBlocks(data, emptyList(), ttlMs = 60_000, blockSize = 1000)
        assertEquals(3, meta.blockIds.size)
        val payloads = meta.blockIds.map { client.fetchBlock(it)!!.toByteArray() }
        // decryptPullBlocks needs meta.key and the payloads in upload order.
        assertEquals(data.toList(), decryptPullBlocks(meta.key, payloads).toList())
        assertNull(client.fetchBlock(BinaryData.random(32)))
        // blocks out of upload order decrypt under the wrong nonces
        assertFailsWith<Exception> { decryptPullBlocks(meta.key, payloads.reversed()) }
    }

    @Test
    fun personalSelfStoreWritesSignedRecordsAndReadsThemBack() = test {
        // The store's heads are read directly later to check the state of a slot.
        val selfStore = InMemorySelfStore()
        val service = serve(SelfStorePorts.SELF_STORE_RPC, selfStore.localInterface)
        val key = SigningSecretKey.new()
        // The owner principal is the verifying key's bytes, so records signed with `key` match the
        // owner.
        val owner = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))
        val vaultId = BinaryData.random(16)
        val store = PersonalSelfStore(session(key), owner, key, vaultId, service)
        val text = String.serializer()
        store.save("ns", "a", "one", text)
        // saved without a load, "a" goes out against no head, is refused as stale and retried
        store.transaction { save("ns", "a", "two", text); save("ns", "b", "three", text) }
        assertEquals("two" to "three", store.load("ns", "a", text) to store.load("ns", "b", text))
        store.delete("ns", "a")
        assertNull(store.load("ns", "a", text))
        // The test expects exactly one head at seq 3: "a" after its first save, its transaction
        // write and its delete.
        assertEquals(DELETED, selfStore.heads.values.single { it.latestSeq == 3L }.state)
        // records signed with a key other than the owner's are refused, and the refusal is not retried
        val impostor = PersonalSelfStore(session(), owner, SigningSecretKey.new(), vaultId, service)
        assertFailsWith<IllegalStateException> { impostor.save("ns", "c", "x", text) }
        // a transaction whose read of "b" another device has outdated since fails rather than overwrite that write
        // (the other vault id gives that device a lock of its own, as another process has)
        val otherDevice = PersonalSelfStore(session(key), owner, key, BinaryData.random(16), service)
        assertFailsWith<IllegalStateException> {
            // The transaction reads "three" for "b". The other device then writes "four", and the
            // write of "three!" must make the transaction fail. The check below confirms "four" is
            // kept.
            store.transaction { val read = load("ns", "b", text); otherDevice.save("ns", "b", "four", text); save("ns", "b", "$read!", text) }
        }
        assertEquals("four", otherDevice.load("ns", "b", text))
    }
}
