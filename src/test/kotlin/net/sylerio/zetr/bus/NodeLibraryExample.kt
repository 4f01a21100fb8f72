package net.sylerio.zetr.bus

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.core.EntitlementAntiEntropySync
import net.sylerio.zetr.bus.core.InMemoryEntitlementStore
import net.sylerio.zetr.bus.core.NodeAdvertisementState
import net.sylerio.zetr.bus.core.NodeMembershipAdvertisement
import net.sylerio.zetr.bus.core.NodeMembershipAdvertisementCodec
import net.sylerio.zetr.bus.core.NodeMembershipAdvertisementUnsigned
import net.sylerio.zetr.bus.core.NodeMembershipTable
import net.sylerio.zetr.bus.core.NodeTransportEntitlementSyncProtocol
import net.sylerio.zetr.bus.core.NodeTransportEntitlementSyncResponder
import net.sylerio.zetr.bus.core.StoreBackedEntitlementSyncProtocol
import net.sylerio.zetr.bus.protocol.BusMessage
import net.sylerio.zetr.bus.protocol.MessageType.*
import net.sylerio.zetr.bus.protocol.NodeTransportGossipProtocol
import net.sylerio.zetr.bus.protocol.NodeTransportSessionMultiplexer
import net.sylerio.zetr.bus.protocol.WireCodec
import org.junit.Test

/**
 * The node-side library as a caller uses it (README.md, "The node-side library"): two nodes linked
 * over the node transport; A gossips its signed membership advertisement, which B's membership
 * table takes; then one entitlement anti-entropy sync, after which B holds A's entitlement. Prints
 * what each step gave. Not a test: surefire's includes leave it out unless -Dtest names it.
 */
class NodeLibraryExample {
    @Test
    fun run() = runBlocking {
        // 1. Link: A dials B through the in-memory node transport (NodeTestKit.linkedPair), one
        // multiplexer per side carries the gossip and sync lanes over that one session.
        val a = nodeConfig()
        val b = nodeConfig()
        val (sessionA, sessionB) = linkedPair(a, b)
        println("linked: A ${a.nodeId.value} -> B ${sessionA.remoteNodeId.value}, state ${sessionA.state.value}")
        val muxA = NodeTransportSessionMultiplexer(sessionA, this)
        val muxB = NodeTransportSessionMultiplexer(sessionB, this)

        // 2. Gossip: A signs its advertisement and sends it as a membership delta; B checks it into its table.
        val gossipA = NodeTransportGossipProtocol(a.nodeId, muxA.openLane(setOf(MEMBERSHIP_DELTA)), muxA.state)
        val gossipB = NodeTransportGossipProtocol(b.nodeId, muxB.openLane(setOf(MEMBERSHIP_DELTA)), muxB.state)
        val advertisement = NodeMembershipAdvertisementCodec.sign(
            NodeMembershipAdvertisementUnsigned(
                a.nodeId, a.signingPublicKey, a.encryptionPublicKey, 1, NodeAdvertisementState.ALIVE,
                System.currentTimeMillis() / 1000, listOf(a.publicEndpointFactory(7000)),
            ),
            a.signingSecretKey,
        )
        gossipA.send(
            BusMessage(messageType = MEMBERSHIP_DELTA, requestId = "membership-1", sourcePeerId = a.nodeId, sentAtMs = System.currentTimeMillis()),
            WireCodec.pack(NodeMembershipAdvertisement.serializer(), advertisement),
        )
        val (message, payload) = gossipB.receive()
        val tableB = NodeMembershipTable()
        val taken = tableB.upsert(WireCodec.unpack(NodeMembershipAdvertisement.serializer(), payload))
        println("gossip: B received ${message.messageType} from ${message.sourcePeerId.value}; table took it: $taken; " +
            "B's table: ${tableB.advertisements().map { "${it.unsigned.nodeId.value} ${it.unsigned.state} incarnation ${it.unsigned.incarnation}" }}")

        // 3. Entitlement anti-entropy: B serves its store on a lane; A compares digests, pushes what B lacks, pulls what it lacks.
        val issuer = SigningSecretKey.new()
        val storeA = InMemoryEntitlementStore().apply { upsert(entitlement(issuer, principal())) }
        val storeB = InMemoryEntitlementStore()
        val responderLane = muxB.openLane(setOf(AUTHZ_DIGEST_REQ, AUTHZ_PULL_REQ, AUTHZ_PUSH))
        launch { NodeTransportEntitlementSyncResponder(StoreBackedEntitlementSyncProtocol(storeB)).serve(responderLane) }
        val remoteB = NodeTransportEntitlementSyncProtocol(muxA.openLane(setOf(AUTHZ_DIGEST_RESP, AUTHZ_PULL_RESP)))
        val report = EntitlementAntiEntropySync(storeA).syncWith(remoteB)
        println("entitlement sync: $report")
        println("B's entitlements: ${remoteB.digest().map { (principal, entry) -> "${principal.value} version ${entry.first}" }}; " +
            "same as A's: ${storeB.listDigest() == storeA.listDigest()}")
        sessionA.close("done")
        coroutineContext.cancelChildren()
    }
}
