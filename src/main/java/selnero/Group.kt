package selnero

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Each default construction draws a fresh random groupId, and createdAt and updatedAt read the
 * clock separately, so they can differ slightly; copy() leaves updatedAt unchanged.
 */
@Serializable
@Extendable
data class Group(
    val groupId: GroupId = GroupId.random(),
    val kind: GroupKind = GroupKind.GROUP,
    val name: String? = null,
    val localAlias: String? = null,
    val icon: BinaryData? = null,
    val metadataUpdatedAt: Instant? = null,
    val metadataUpdatedBy: PrincipalId? = null,
    val participants: List<GroupParticipant> = emptyList(),
    val memberPrincipalIds: List<PrincipalId> = emptyList(),
    val inviteCodes: List<String> = emptyList(),
    val muteUntil: Instant? = null,
    val hide: Boolean = false,
    val createdAt: Instant = Clock.System.now(),
    val updatedAt: Instant = Clock.System.now(),
    val extensionData: Map<String, BinaryData> = emptyMap(),
)
