/*
 * Packs one value of each ZePackage kind and unpacks it again, checking that the class and the
 * packed form come back unchanged. It also checks that a P2PMessage keeps its body and its group
 * id, title and members read from metadata. p2pGroupIdFor is checked to give the same id from
 * either side.
 */
package selnero

import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Instant

class ZePackageTest {
    init { initCrypto() }

    private val ann = PrincipalId(BinaryData.random(32))
    private val contact = Contact(ann, "Ann", type = Contact.Type.Friend)
    private val groupId = GroupId.random()
    private val at = Instant.fromEpochMilliseconds(1_700_000_000_000)

    @Test
    fun everyKindRoundTrips() {
        val body = MessageBody(
            "hi",
            attachments = listOf(Attachment("image/png", "cat")),
            metadata = messengerWireMetadata(groupId, "Team", listOf(ann)),
            createdAt = at,
        )
        val packages = listOf(
            ContactData(listOf(contact)),
            ContactRequest(listOf(ann)),
            GroupInfoRequest(groupId),
            GroupInfoSnapshot(groupId, "Team", participants = listOf(GroupParticipant(ann)), memberPrincipalIds = listOf(ann)),
            MessageAck(body.messageId, groupId),
            P2PMessage(body),
            PersonalInfo("Ann", listOf(contact)),
            ReadReceipt(body.messageId, groupId, at),
        )
        for (p in packages) {
            // Comparing packed forms checks every field without relying on each class's equals.
            val back = p.pack().unpackZePackage()
            assertEquals(p::class, back::class)
            assertEquals(p.pack(), back.pack())
        }
        // Index 5 is the P2PMessage in the list above.
        val message = assertIs<P2PMessage>(packages[5].pack().unpackZePackage())
        assertEquals(body, message.body)
        assertEquals(groupId, message.body.groupIdFromMetadata())
        assertEquals("Team", message.body.groupTitleFromMetadata())
        assertEquals(listOf(ann), message.body.groupMembersFromMetadata())
    }

    @Test
    fun p2pGroupIdIsTheSameFromBothSides() {
        val bob = PrincipalId(BinaryData.random(32))
        // Swapping the two principals gives the same id, so both peers derive the same group.
        assertEquals(p2pGroupIdFor(ann.value, bob.value), p2pGroupIdFor(bob.value, ann.value))
        // The derived id is 12 bytes long.
        assertEquals(12, p2pGroupIdFor(ann.value, bob.value).value.size)
    }
}
