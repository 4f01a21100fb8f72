/*
 * Serializable record of one principal's membership in a group: its roles and status, which
 * default to groupAdminRoles() and ACTIVE, plus an optional record of who last updated it and
 * when.
 */
package selnero

import kotlinx.serialization.Serializable
import kotlin.time.Instant
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
@Extendable
data class GroupParticipant(
    val principalId: PrincipalId,
    val roles: List<GroupParticipantRole> = groupAdminRoles(),
    val status: GroupParticipantStatus = GroupParticipantStatus.ACTIVE,
    val updatedAt: Instant? = null,
    val updatedBy: PrincipalId? = null,
)
