package selnero

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * The serial name "gisnap" tags this type in encoded data; keep it when renaming the class, or
 * previously encoded snapshots stop decoding.
 */
@SerialName("gisnap")
@Serializable
@Extendable
/**
 * Snapshot of one group: its metadata, its [participants] and the principal
 * ids of its members.
 */
data class GroupInfoSnapshot(
    val groupId: GroupId,
    val name: String? = null,
    val icon: BinaryData? = null,
    val metadataUpdatedAt: Instant? = null,
    /** Principal that made the last metadata update reflected in this snapshot. */
    val metadataUpdatedBy: PrincipalId? = null,
    val participants: List<GroupParticipant> = emptyList(),
    val memberPrincipalIds: List<PrincipalId> = emptyList(),
) : ZePackage()
