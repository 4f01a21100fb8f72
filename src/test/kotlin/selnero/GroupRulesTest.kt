/*
 * Checks group governance and settings on one fixed group, where owner is the creator, admin has
 * the default roles and member has only READ. The tests cover who may rename, remove, re-add and
 * change roles, and how a received GroupInfoSnapshot is merged by its metadata timestamp. They
 * also cover muting and direct-room hints. Each call returns a group that is checked, and later
 * calls start again from group, so earlier steps do not carry over.
 */
package selnero

import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant

class GroupRulesTest {
    /**
     * Kotlin runs init blocks and property initializers in the order written, so crypto is set up
     * before the random principals below are made.
     */
    init { initCrypto() }

    private fun principal() = PrincipalId(BinaryData.random(32))
    private val owner = principal()
    private val admin = principal()
    private val member = principal()
    /**
     * A fixed instant that the snapshot timestamps are built from.
     */
    private val t0 = Instant.fromEpochSeconds(1_000)

    /**
     * The creator is owner; admin is given no roles and so gets the defaults; member gets READ
     * only.
     */
    private val group = Group(name = "Team").withGovernanceParticipants(
        owner,
        listOf(
            GroupParticipant(owner).asGroupCreator(),
            GroupParticipant(admin),
            GroupParticipant(member, roles = listOf(GroupParticipantRole.READ)),
        ),
    )

    @Test
    fun rolesDecideWhoMayChangeWhat() {
        // owner, the first argument here, is not listed; admin and member are, in participant
        // order.
        assertEquals(listOf(admin, member), group.memberPrincipalIds)
        assertTrue(group.isCreator(owner) && group.canAdminister(admin))
        assertFalse(group.canAdminister(member))
        // An admin may rename, and the name is trimmed: "  New " becomes "New".
        assertEquals("New", group.renameForOwner(admin, "  New ").name)
        assertFailsWith<IllegalArgumentException> { group.renameForOwner(member, "x") }
        // Only the creator removes participants, and never the creator.
        assertFailsWith<IllegalArgumentException> { group.removeParticipantForOwner(owner, admin, member) }
        assertFailsWith<IllegalArgumentException> { group.removeParticipantForOwner(owner, owner, owner) }
        // member stays a participant with REMOVED status and only drops out of memberPrincipalIds.
        val removed = group.removeParticipantForOwner(owner, owner, member)
        assertEquals(listOf(admin), removed.memberPrincipalIds)
        assertEquals(GroupParticipantStatus.REMOVED, removed.findParticipant(member)?.status)
        // Adding a removed participant back restores it as an admin.
        val readded = removed.addParticipantForOwner(owner, admin, member)
        assertTrue(readded.canAdminister(member))
        // Creator roles cannot be given to another participant by changing roles, nor can a second
        // creator be added.
        assertFailsWith<IllegalArgumentException> {
            group.changeParticipantRolesForOwner(owner, owner, admin, groupCreatorRoles())
        }
        assertFailsWith<IllegalArgumentException> {
            group.withGovernanceParticipants(owner, group.participants + GroupParticipant(member).asGroupCreator())
        }
    }

    @Test
    fun snapshotMergeKeepsTheNewerMetadata() {
        val existing = group.copy(metadataUpdatedAt = t0 + 2.hours, metadataUpdatedBy = admin)
        val older = GroupInfoSnapshot(group.groupId, "Old", metadataUpdatedAt = t0, metadataUpdatedBy = member)
        // The snapshot at t0 is older than the existing t0 + 2 h, so the name stays "Team".
        assertEquals("Team", mergeGroupInfoSnapshotForOwner(existing, owner, member, older).name)

        // At t0 + 3 h the snapshot wins: its name and its sender as metadataUpdatedBy are taken,
        // while the participants stay the existing group's.
        val newer = older.copy(name = "Newer", metadataUpdatedAt = t0 + 3.hours)
        val merged = mergeGroupInfoSnapshotForOwner(existing, owner, member, newer)
        assertEquals("Newer", merged.name)
        assertEquals(member, merged.metadataUpdatedBy)
        assertEquals(group.participants, merged.participants)

        // A first snapshot without participants makes the sender, the members and the owner admins.
        val fresh = mergeGroupInfoSnapshotForOwner(null, owner, admin, GroupInfoSnapshot(GroupId.random(), "Fresh", memberPrincipalIds = listOf(member)))
        assertEquals("Fresh", fresh.name)
        // member and the sender admin are members; owner is not listed but may administer.
        assertEquals(setOf(member, admin), fresh.memberPrincipalIds.toSet())
        assertTrue(fresh.canAdminister(owner))

        // A later snapshot naming a creator this device did not know gives the group that creator.
        val creator = principal()
        val creatorSnapshot = GroupInfoSnapshot(fresh.groupId, "Fresh", participants = listOf(GroupParticipant(creator).asGroupCreator()))
        assertTrue(mergeGroupInfoSnapshotForOwner(fresh, owner, admin, creatorSnapshot).isCreator(creator))
    }

    @Test
    fun muteAndDirectRooms() {
        // An hour's mute counts as muted; muting forever and then unmuting does not.
        assertTrue(group.muteForDuration(1.hours).isMuted())
        assertFalse(group.muteForever().unmute().isMuted())
        assertTrue(group.asDirectRoom().isDirectRoom())
        // The hint is trimmed, and a blank hint leaves "Bob" in place.
        assertEquals("Bob", group.withDirectPeerDisplayNameHint("  Bob ").withDirectPeerDisplayNameHint(" ").directPeerDisplayNameHint())
    }
}
