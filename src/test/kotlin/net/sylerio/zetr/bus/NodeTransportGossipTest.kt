/*
 * Checks node-to-node gossip over a linked in-memory pair. A membership advertisement signed by
 * node a travels to b as a packed MEMBERSHIP_DELTA payload and is accepted into a membership
 * table, while a copy with an altered timestamp but the old signature is refused. It also checks
 * that a gossip sender can't name another node as the source, and that tampered handshake fields
 * make linking fail.
 */
package net.sylerio.zetr.bus

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import net.sylerio.zetr.bus.core.NodeAdvertisementState
import net.sylerio.zetr.bus.core.NodeMembershipAdvertisement
import net.sylerio.zetr.bus.core.NodeMembershipAdvertisementCodec
import net.sylerio.zetr.bus.core.NodeMembershipAdvertisementUnsigned
import net.sylerio.zetr.bus.core.NodeMembershipTable
import net.sylerio.zetr.bus.protocol.BusMessage
import net.sylerio.zetr.bus.protocol.InMemoryNodeTransportOptions
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportGossipProtocol
import net.sylerio.zetr.bus.protocol.NodeTransportHandshakeException
import net.sylerio.zetr.bus.protocol.NodeTransportProtocolFactory
import net.sylerio.zetr.bus.protocol.WireCodec

class NodeTransportGossipTest {
    @Test
    fun gossipCarriesMembershipAdvertisementAndTableRefusesForgedOne() = runBlocking {
        val a = nodeConfig()
        val b = nodeConfig()
        val (sa, sb) = linkedPair(a, b)
        // Side a gets its protocol through the factory, which is handed the existing session,
        // while side b wraps its session directly; both ends share the one linked pair.
        val gossipA = NodeTransportProtocolFactory(a.nodeId) { sa }.connect(b.nodeId)
        val gossipB = NodeTransportGossipProtocol(b.nodeId, sb)
        val unsigned = NodeMembershipAdvertisementUnsigned(
            a.nodeId, a.signingPublicKey, a.encryptionPublicKey, 1, NodeAdvertisementState.ALIVE, 100,
            listOf(a.publicEndpointFactory(7000)),
        )
        val good = NodeMembershipAdvertisementCodec.sign(unsigned, a.signingSecretKey)
        // Moves updatedAtSec from 100 to 200 but keeps the signature made over 100, so the
        // signature no longer matches the content.
        val forged = good.copy(unsigned = unsigned.copy(updatedAtSec = 200))
        val table = NodeMembershipTable()
        // Each advertisement is sent from a to b and then upserted. The list collects upsert's
        // result for each one, expected to be true for the good advertisement and false for the
        // forged one.
        val accepted = listOf(good, forged).map { adv ->
            val msg = BusMessage(messageType = MessageType.MEMBERSHIP_DELTA, requestId = "m", sourcePeerId = a.nodeId, sentAtMs = 1)
            gossipA.send(msg, WireCodec.pack(NodeMembershipAdvertisement.serializer(), adv))
            val (received, payload) = gossipB.receive()
            assertEquals(a.nodeId, received.sourcePeerId)
            table.upsert(WireCodec.unpack(NodeMembershipAdvertisement.serializer(), payload))
        }
        assertEquals(listOf(true, false), accepted)
        // The refused upsert left the good advertisement as the stored entry.
        assertEquals(good, table.get(a.nodeId))
        // only the local node may be the source of what it sends
        assertFailsWith<IllegalArgumentException> {
            gossipB.send(BusMessage(messageType = MessageType.PING, requestId = "p", sourcePeerId = a.nodeId, sentAtMs = 1), good.signature)
        }
        sa.close("done")
    }

    @Test
    fun handshakeRefusesTamperedSignatureAndKeyConfirmation() = runBlocking {
        // Each option makes the in-memory transport alter one handshake field, and linkedPair must
        // throw for both.
        for (options in listOf(InMemoryNodeTransportOptions(tamperSignature = true), InMemoryNodeTransportOptions(tamperKeyConfirm = true))) {
            assertFailsWith<NodeTransportHandshakeException> { linkedPair(options = options) }
        }
    }
}
