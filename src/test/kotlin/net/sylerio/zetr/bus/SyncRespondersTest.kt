/*
 * Runs each sync responder on node b and its matching client protocol on node a, both over lanes
 * of session multiplexers on one linked pair. Each check asserts that the answer equals the data
 * the responder was given. Each lane is opened for the message types its side handles: b's lanes
 * take the request types and a's lanes take the response types. Responders run as child coroutines
 * of runBlocking and are cancelled at the end.
 */
package net.sylerio.zetr.bus

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.sylerio.zetr.bus.core.*
import net.sylerio.zetr.bus.protocol.*
import net.sylerio.zetr.bus.protocol.MessageType.*

/** Each responder serves its lane on node b; node a asks over the matching lane. */
class SyncRespondersTest {
    @Test
    fun eachResponderAnswersItsRequest() = runBlocking {
        val (sa, sb) = linkedPair()
        // Both multiplexers run in the test's own scope, which also hosts every responder, so one
        // cancelChildren at the end stops them all.
        val muxA = NodeTransportSessionMultiplexer(sa, this)
        val muxB = NodeTransportSessionMultiplexer(sb, this)
        // The lane is opened before launching, so it exists by the time a sends its request; the
        // responder then serves it in the background.
        suspend fun serve(types: Set<MessageType>, serve: suspend (NodeTransportLane) -> Unit) {
            val lane = muxB.openLane(types)
            launch { serve(lane) }
        }
        val owner = principal()
        // The same random bytes fill every id, key, hash and signature field, since only the round
        // trip is checked, not whether these values are valid.
        val bytes = BinaryData.random(8)

        val blob = VaultBlob(vaultId = bytes, ownerPrincipalId = owner, seq = 1, createdAtMs = 1, kdfProfileId = VaultKdfProfileId.TESTONLY,
            ciphertext = bytes, ciphertextHash = bytes, ownerSignature = bytes)
        // The vault responder gets one supplier for latest blobs and one for alias heads, and each
        // of the client's two calls checks one of them.
        serve(setOf(VAULT_BLOBS_REQ, VAULT_ALIAS_HEADS_REQ)) { NodeTransportVaultSyncResponder({ listOf(blob) }, { emptyList() }).serve(it) }
        val vault = NodeTransportVaultSyncProtocol(muxA.openLane(setOf(VAULT_BLOBS_RESP, VAULT_ALIAS_HEADS_RESP)))
        assertEquals(listOf(blob), vault.latestBlobs())
        assertEquals(emptyList(), vault.aliasHeads())

        val prekeys = E2ePrekeyDirectorySnapshot(listOf(E2ePrekeyBundle(ownerPrincipalId = owner, signedPrekeyId = bytes,
            signedPrekeyPublic = bytes, updatedAtMs = 1, ownerSignature = bytes)), emptyList())
        serve(setOf(E2E_PREKEY_SNAPSHOT_REQ)) { NodeTransportE2ePrekeySyncResponder({ prekeys }).serve(it) }
        assertEquals(prekeys, NodeTransportE2ePrekeySyncProtocol(muxA.openLane(setOf(E2E_PREKEY_SNAPSHOT_RESP))).snapshot())

        val selfStore = SelfStoreDirectorySnapshot(listOf(SelfStoredHead(ownerPrincipalId = owner, slotId = bytes, latestSeq = 1,
            updatedAtMs = 1, ownerSignature = bytes)), emptyList())
        serve(setOf(SELF_STORE_SNAPSHOT_REQ)) { NodeTransportSelfStoreSyncResponder({ selfStore }).serve(it) }
        assertEquals(selfStore, NodeTransportSelfStoreSyncProtocol(muxA.openLane(setOf(SELF_STORE_SNAPSHOT_RESP))).snapshot())

        val client = ClientId(bytes)
        val blocks = ClientBlockSnapshotResponse(listOf(ReplicatedManagedChannel(ChannelId("ch-1"), ChannelMode.ONE_WAY, client,
            listOf(client), createdAtMs = 1)), emptyList(), emptyList(), emptyList())
        val applied = mutableListOf<ClientBlockSnapshotResponse>()
        // The second lambda records each pushed snapshot, so push is checked both by the ack it
        // returns and by the applied list.
        serve(setOf(CLIENT_BLOCK_SNAPSHOT_REQ, CLIENT_BLOCK_PUSH)) { NodeTransportClientBlockSyncResponder({ blocks }, { applied += it }).serve(it) }
        val clientBlocks = NodeTransportClientBlockSyncProtocol(muxA.openLane(setOf(CLIENT_BLOCK_SNAPSHOT_RESP, CLIENT_BLOCK_PUSH_ACK)))
        assertEquals(blocks, clientBlocks.snapshot())
        assertEquals(ClientBlockPushAck, clientBlocks.push(blocks))
        assertEquals(listOf(blocks), applied)

        val diagnostics = DiagnosticsSnapshotResponse(listOf(DiagnosticsIncidentRecord("i1", "ab", 1, "jvm", "1.0", 10)))
        serve(setOf(DIAGNOSTICS_SNAPSHOT_REQ)) { NodeTransportDiagnosticsSyncResponder({ diagnostics }).serve(it) }
        assertEquals(diagnostics, NodeTransportDiagnosticsSyncProtocol(muxA.openLane(setOf(DIAGNOSTICS_SNAPSHOT_RESP))).snapshot())
        // Stops the serving loops, which would otherwise keep runBlocking from returning.
        coroutineContext.cancelChildren()
    }
}
