/*
 * Holds a chat group record and the rules for reading and changing its participant list, its name
 * and its icon, as seen by one owner principal. The `participants` list is authoritative; when it
 * is empty, `memberPrincipalIds` is read as a list of active admins instead. Local edits and
 * merges of participant lists sent by other principals all end in `withGovernanceParticipants`.
 * That function normalizes the list, allows at most one active creator, and rebuilds
 * `memberPrincipalIds`. In merges, an incoming change counts as committed only when no creator is
 * known or the known creator made it; metadata is resolved by timestamps. `Group` is immutable, so
 * changes come back as new values.
 */
package selnero

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Serializable group record. `createdAt` and `updatedAt` default to the time of construction.
 * `memberPrincipalIds` is rebuilt by `withGovernanceParticipants` as the active participants other
 * than the owner.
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

fun Group.isDirectRoom(): Boolean = kind == GroupKind.DIRECT
/**
 * Returns true only when a mute end is set and lies strictly after now; the `== true` turns a null
 * `muteUntil` into false, so an unset or past mute reads as unmuted.
 */
fun Group.isMuted(): Boolean = muteUntil?.let { it > Clock.System.now() } == true
fun Group.muteForDuration(duration: Duration): Group =
    copy(muteUntil = Clock.System.now().plus(duration))
/**
 * `DISTANT_FUTURE` keeps `isMuted` true with no expiry to track.
 */
fun Group.muteForever(): Group =
    copy(muteUntil = Instant.DISTANT_FUTURE)
fun Group.unmute(): Group =
    copy(muteUntil = null)
/**
 * Returns the same instance when the group is already direct, so no copy is made.
 */
fun Group.asDirectRoom(): Group =
    if (kind == GroupKind.DIRECT) this else copy(kind = GroupKind.DIRECT)

/** Roles granted to ordinary governance admins. */
fun groupAdminRoles(): List<GroupParticipantRole> = listOf(
    GroupParticipantRole.READ,
    GroupParticipantRole.WRITE,
    GroupParticipantRole.ADMIN,
)

/** Full governance roles for the group creator. */
fun groupCreatorRoles(): List<GroupParticipantRole> =
    groupAdminRoles() + GroupParticipantRole.CREATOR

/**
 * Replaces the roles with the admin set, which drops CREATOR, and reactivates the participant. The
 * default arguments keep the current stamps.
 */
fun GroupParticipant.asGroupAdmin(
    updatedAt: Instant? = this.updatedAt,
    updatedBy: PrincipalId? = this.updatedBy,
): GroupParticipant = copy(
    roles = groupAdminRoles(),
    status = GroupParticipantStatus.ACTIVE,
    updatedAt = updatedAt,
    updatedBy = updatedBy,
)

/**
 * When the participant has no `updatedBy`, the author falls back to the participant's own id.
 */
fun GroupParticipant.asGroupCreator(
    updatedAt: Instant? = this.updatedAt,
    updatedBy: PrincipalId? = this.updatedBy ?: principalId,
): GroupParticipant = copy(
    roles = groupCreatorRoles(),
    status = GroupParticipantStatus.ACTIVE,
    updatedAt = updatedAt,
    updatedBy = updatedBy,
)

/**
 * Both branches dedupe by principal, so callers get one entry per id. Example: `participants`
 * empty and members [A, B, A] gives two active admins, A and B, with null `updatedAt`.
 */
fun Group.governanceParticipants(): List<GroupParticipant> {
    if (participants.isNotEmpty()) {
        return normalizeGovernanceParticipants(participants)
    }
    return normalizeGovernanceParticipants(
        memberPrincipalIds.distinct().map { principalId ->
            GroupParticipant(
                principalId = principalId,
                roles = groupAdminRoles(),
                status = GroupParticipantStatus.ACTIVE,
            )
        }
    )
}

fun Group.activeParticipants(): List<GroupParticipant> =
    governanceParticipants().filter { it.status == GroupParticipantStatus.ACTIVE }

fun Group.activeParticipantIds(): List<PrincipalId> =
    activeParticipants().map { it.principalId }

fun Group.activeParticipantIdsExcluding(principalId: PrincipalId): List<PrincipalId> =
    activeParticipantIds().filter { it != principalId }

/**
 * Also returns REMOVED participants, so callers must check the status themselves.
 */
fun Group.findParticipant(principalId: PrincipalId): GroupParticipant? =
    governanceParticipants().firstOrNull { it.principalId == principalId }

fun Group.creatorParticipant(): GroupParticipant? =
    governanceParticipants().firstOrNull {
        it.status == GroupParticipantStatus.ACTIVE &&
            GroupParticipantRole.CREATOR in it.roles
    }

/**
 * An unknown or removed principal gets false. The creator passes because normalization adds the
 * admin roles to any CREATOR holder.
 */
fun Group.canAdminister(principalId: PrincipalId): Boolean =
    findParticipant(principalId)?.let {
        it.status == GroupParticipantStatus.ACTIVE && GroupParticipantRole.ADMIN in it.roles
    } == true

fun Group.isCreator(principalId: PrincipalId): Boolean =
    findParticipant(principalId)?.let {
        it.status == GroupParticipantStatus.ACTIVE &&
            GroupParticipantRole.CREATOR in it.roles
    } == true

/**
 * Only the creator may remove participants or change their roles, while any admin may add
 * participants.
 */
fun Group.canManageParticipants(principalId: PrincipalId): Boolean =
    isCreator(principalId)

/**
 * Every participant change ends here. Normalizing comes first so that duplicate entries collapse
 * before creators are counted. A failed `require` throws `IllegalArgumentException`, and this
 * function leaves `updatedAt` unchanged.
 */
fun Group.withGovernanceParticipants(
    ownerPrincipalId: PrincipalId,
    updatedParticipants: List<GroupParticipant>,
): Group {
    val normalizedParticipants = normalizeGovernanceParticipants(updatedParticipants)
    val activeCreators = normalizedParticipants.count {
        it.status == GroupParticipantStatus.ACTIVE && GroupParticipantRole.CREATOR in it.roles
    }
    require(activeCreators <= 1) { "group may have at most one active creator" }
    require(
        normalizedParticipants.none { participant ->
            participant.status == GroupParticipantStatus.REMOVED &&
                GroupParticipantRole.CREATOR in participant.roles
        },
    ) { "creator cannot be removed" }

    // Example: active [O, A, B] with owner O gives `memberPrincipalIds` [A, B]; removed
    // participants never appear there.
    val activeMembers = normalizedParticipants
        .filter { it.status == GroupParticipantStatus.ACTIVE }
        .map { it.principalId }
    return copy(
        participants = normalizedParticipants,
        memberPrincipalIds = activeMembers.filterNot { it == ownerPrincipalId },
    )
}

/**
 * The existing list is read through `governanceParticipants`, so a group that only has
 * `memberPrincipalIds` is turned into admin entries before the merge.
 */
fun Group.mergeParticipantsForOwner(
    ownerPrincipalId: PrincipalId,
    incomingParticipants: List<GroupParticipant>,
): Group =
    withGovernanceParticipants(
        ownerPrincipalId,
        mergeGovernanceParticipants(
            existing = governanceParticipants(),
            incoming = incomingParticipants,
        ),
    )

/**
 * The hinted name is used only to fill a null or blank local name, never to replace one. The
 * sender and the owner are added to the hinted ids so that both appear as active admins.
 * `updatedAt` only moves forward.
 */
fun Group.applyInboundMetadataHintForOwner(
    ownerPrincipalId: PrincipalId,
    senderPrincipalId: PrincipalId,
    hintedName: String?,
    hintedParticipantPrincipalIds: List<PrincipalId>,
    hintedAt: Instant,
): Group {
    val normalizedHintName = normalizeGroupName(hintedName)
    val shouldSeedName = name.isNullOrBlank() && normalizedHintName != null
    val merged = mergeParticipantsForOwner(
        ownerPrincipalId,
        bootstrapAdminParticipants(
            principalIds = hintedParticipantPrincipalIds + senderPrincipalId + ownerPrincipalId,
            updatedAt = hintedAt,
            updatedBy = senderPrincipalId,
        )
    )
    return merged.copy(
        name = if (shouldSeedName) normalizedHintName else merged.name,
        metadataUpdatedAt = if (shouldSeedName) hintedAt else merged.metadataUpdatedAt,
        metadataUpdatedBy = if (shouldSeedName) senderPrincipalId else merged.metadataUpdatedBy,
        updatedAt = newerOf(merged.updatedAt, hintedAt),
    )
}

/**
 * Builds or updates the owner's copy of a group from a snapshot sent by `senderPrincipalId`. If
 * the snapshot has no participant entries, its member ids, the sender and the owner become admins,
 * stamped with the snapshot's metadata time or else `receivedAt`.
 */
fun mergeGroupInfoSnapshotForOwner(
    existing: Group?,
    ownerPrincipalId: PrincipalId,
    senderPrincipalId: PrincipalId,
    snapshot: GroupInfoSnapshot,
    receivedAt: Instant = Clock.System.now(),
): Group {
    val incomingParticipants = snapshot.participants.ifEmpty {
        bootstrapAdminParticipants(
            principalIds = snapshot.memberPrincipalIds + senderPrincipalId + ownerPrincipalId,
            updatedAt = snapshot.metadataUpdatedAt ?: receivedAt,
            updatedBy = snapshot.metadataUpdatedBy ?: senderPrincipalId,
        )
    }

    val mergedMetadata = resolveSnapshotMetadataMerge(
        existing = existing,
        snapshotName = normalizeGroupName(snapshot.name),
        snapshotIcon = snapshot.icon,
        snapshotMetadataUpdatedAt = snapshot.metadataUpdatedAt,
        snapshotMetadataUpdatedBy = snapshot.metadataUpdatedBy,
        senderPrincipalId = senderPrincipalId,
        fallbackTimestamp = receivedAt,
    )

    // This is the first sighting of the group. It takes the snapshot's id, the default kind and
    // `receivedAt` for both timestamps.
    if (existing == null) {
        return Group(
            groupId = snapshot.groupId,
            name = mergedMetadata.name,
            icon = mergedMetadata.icon,
            metadataUpdatedAt = mergedMetadata.metadataUpdatedAt,
            metadataUpdatedBy = mergedMetadata.metadataUpdatedBy,
            createdAt = receivedAt,
            updatedAt = receivedAt,
        ).withGovernanceParticipants(ownerPrincipalId, incomingParticipants)
    }

    val mergedParticipants = existing.mergeParticipantsForOwner(ownerPrincipalId, incomingParticipants)

    // `updatedAt` advances only when some merged field differs, so replaying an identical snapshot
    // leaves the group as it was.
    val metadataChanged = mergedMetadata.name != existing.name ||
        mergedMetadata.icon != existing.icon ||
        mergedParticipants.participants != existing.participants ||
        mergedParticipants.memberPrincipalIds != existing.memberPrincipalIds ||
        mergedMetadata.metadataUpdatedAt != existing.metadataUpdatedAt ||
        mergedMetadata.metadataUpdatedBy != existing.metadataUpdatedBy

    return mergedParticipants.copy(
        name = mergedMetadata.name,
        icon = mergedMetadata.icon,
        metadataUpdatedAt = mergedMetadata.metadataUpdatedAt,
        metadataUpdatedBy = mergedMetadata.metadataUpdatedBy,
        updatedAt = if (metadataChanged) newerOf(mergedParticipants.updatedAt, receivedAt) else mergedParticipants.updatedAt
    )
}

/**
 * Only an active admin may rename. A blank or whitespace-only name normalizes to null, which
 * clears the name.
 */
fun Group.renameForOwner(
    actorPrincipalId: PrincipalId,
    newName: String?,
    changedAt: Instant = Clock.System.now(),
): Group {
    require(canAdminister(actorPrincipalId)) { "only admins can rename groups" }
    return copy(
        name = normalizeGroupName(newName),
        metadataUpdatedAt = changedAt,
        metadataUpdatedBy = actorPrincipalId,
        updatedAt = newerOf(updatedAt, changedAt),
    )
}

fun Group.changeIconForOwner(
    actorPrincipalId: PrincipalId,
    newIcon: BinaryData?,
    changedAt: Instant = Clock.System.now(),
): Group {
    require(canAdminister(actorPrincipalId)) { "only admins can change group icons" }
    return copy(
        icon = newIcon,
        metadataUpdatedAt = changedAt,
        metadataUpdatedBy = actorPrincipalId,
        updatedAt = newerOf(updatedAt, changedAt),
    )
}

/**
 * There are three cases. An unknown principal is appended as an active admin. A removed one is
 * reinstated with admin roles. An active one keeps its entry, but `updatedAt` still advances.
 */
fun Group.addParticipantForOwner(
    ownerPrincipalId: PrincipalId,
    actorPrincipalId: PrincipalId,
    participantPrincipalId: PrincipalId,
    changedAt: Instant = Clock.System.now(),
): Group {
    require(canAdminister(actorPrincipalId)) { "only admins can add participants" }
    val existingParticipant = findParticipant(participantPrincipalId)
    val updatedParticipants = when {
        existingParticipant == null -> {
            governanceParticipants() + GroupParticipant(
                principalId = participantPrincipalId,
                roles = groupAdminRoles(),
                status = GroupParticipantStatus.ACTIVE,
                updatedAt = changedAt,
                updatedBy = actorPrincipalId,
            )
        }
        existingParticipant.status == GroupParticipantStatus.REMOVED -> {
            governanceParticipants().map { participant ->
                if (participant.principalId == participantPrincipalId) {
                    participant.asGroupAdmin(
                        updatedAt = changedAt,
                        updatedBy = actorPrincipalId,
                    )
                } else {
                    participant
                }
            }
        }
        else -> governanceParticipants()
    }
    // The bump happens after `withGovernanceParticipants` because that function never touches
    // `updatedAt`.
    return withGovernanceParticipants(ownerPrincipalId, updatedParticipants).copy(
        updatedAt = newerOf(updatedAt, changedAt),
    )
}

fun Group.removeParticipantForOwner(
    ownerPrincipalId: PrincipalId,
    actorPrincipalId: PrincipalId,
    targetPrincipalId: PrincipalId,
    changedAt: Instant = Clock.System.now(),
): Group {
    require(canManageParticipants(actorPrincipalId)) { "only creator can remove participants" }
    // An unknown target returns the group unchanged and does not throw.
    val targetParticipant = findParticipant(targetPrincipalId) ?: return this
    // The role list is checked whatever the target's status is, so any entry that holds CREATOR is
    // refused.
    require(GroupParticipantRole.CREATOR !in targetParticipant.roles) { "creator cannot be removed" }
    val updatedParticipants = governanceParticipants().map { participant ->
        if (participant.principalId == targetPrincipalId) {
            participant.copy(
                status = GroupParticipantStatus.REMOVED,
                updatedAt = changedAt,
                updatedBy = actorPrincipalId,
            )
        } else {
            participant
        }
    }
    return withGovernanceParticipants(ownerPrincipalId, updatedParticipants)
}

fun Group.changeParticipantRolesForOwner(
    ownerPrincipalId: PrincipalId,
    actorPrincipalId: PrincipalId,
    targetPrincipalId: PrincipalId,
    roles: List<GroupParticipantRole>,
    changedAt: Instant = Clock.System.now(),
): Group {
    require(canManageParticipants(actorPrincipalId)) { "only creator can change participant roles" }
    val targetParticipant = findParticipant(targetPrincipalId) ?: return this
    require(GroupParticipantRole.CREATOR !in targetParticipant.roles) { "creator role cannot be changed" }
    // CREATOR cannot be granted here; the creator role can only reach a participant through merges
    // or `asGroupCreator`.
    require(GroupParticipantRole.CREATOR !in roles) { "creator role cannot be reassigned" }
    val updatedParticipants = governanceParticipants().map { participant ->
        if (participant.principalId == targetPrincipalId) {
            participant.copy(
                roles = roles.distinct(),
                updatedAt = changedAt,
                updatedBy = actorPrincipalId,
            )
        } else {
            participant
        }
    }
    return withGovernanceParticipants(ownerPrincipalId, updatedParticipants)
}

/**
 * Keeps the first-seen order of the distinct ids. Each becomes an active admin with the given
 * stamp and author.
 */
fun bootstrapAdminParticipants(
    principalIds: List<PrincipalId>,
    updatedAt: Instant,
    updatedBy: PrincipalId,
): List<GroupParticipant> =
    principalIds
        .distinct()
        .map { principalId ->
            GroupParticipant(
                principalId = principalId,
                roles = groupAdminRoles(),
                status = GroupParticipantStatus.ACTIVE,
                updatedAt = updatedAt,
                updatedBy = updatedBy,
            ).asGroupAdmin(
                updatedAt = updatedAt,
                updatedBy = updatedBy,
            )
        }

/**
 * Merges a remote participant list into the local one. The creator already known locally takes
 * priority; an incoming creator is trusted only when the local list has none. That creator id
 * decides which incoming changes count as committed.
 */
fun mergeGovernanceParticipants(
    existing: List<GroupParticipant>,
    incoming: List<GroupParticipant>,
): List<GroupParticipant> {
    val normalizedExisting = normalizeGovernanceParticipants(existing)
    val normalizedIncoming = normalizeGovernanceParticipants(incoming)
    // This lookup ignores status, so a removed entry that holds CREATOR still counts as the known
    // creator here.
    val existingCreator = normalizedExisting.firstOrNull { GroupParticipantRole.CREATOR in it.roles }
    val incomingCreator = normalizedIncoming.firstOrNull { GroupParticipantRole.CREATOR in it.roles }
    val committedCreatorPrincipalId = existingCreator?.principalId ?: incomingCreator?.principalId

    // The insertion-ordered map keeps existing participants in their order and appends new
    // incoming ones after them.
    val merged = linkedMapOf<PrincipalId, GroupParticipant>()
    normalizedExisting.forEach { participant ->
        merged[participant.principalId] = participant
    }
    normalizedIncoming.forEach { incomingParticipant ->
        val participantId = incomingParticipant.principalId
        val localParticipant = merged[participantId]
        val mergedParticipant = if (localParticipant == null) {
            mergeNewGovernanceParticipant(incomingParticipant, committedCreatorPrincipalId)
        } else {
            mergeGovernanceParticipant(localParticipant, incomingParticipant, committedCreatorPrincipalId)
        }
        // A null result means an uncommitted removal of someone not known locally, which is
        // dropped.
        if (mergedParticipant != null) {
            merged[participantId] = mergedParticipant
        }
    }

    // The already known creator keeps the creator role; nobody else may hold it.
    if (existingCreator != null) {
        var creatorPresent = false
        merged.entries.forEach { (principalKey, participant) ->
            if (principalKey == existingCreator.principalId) {
                creatorPresent = true
                // Forces the known creator back to the creator roles and the ACTIVE status, even
                // if the incoming merge had removed it or changed its roles.
                merged[principalKey] = participant.asGroupCreator(
                    updatedAt = participant.updatedAt ?: existingCreator.updatedAt,
                    updatedBy = participant.updatedBy ?: existingCreator.updatedBy,
                )
            } else if (GroupParticipantRole.CREATOR in participant.roles) {
                // Only CREATOR is stripped; the admin roles that normalization added stay in
                // place.
                merged[principalKey] = participant.copy(
                    roles = participant.roles.filterNot { it == GroupParticipantRole.CREATOR },
                )
            }
        }
        if (!creatorPresent) {
            merged[existingCreator.principalId] = existingCreator
        }
    }

    // The final pass re-adds the admin roles to the creator and sorts each role list again.
    return normalizeGovernanceParticipants(merged.values.toList())
}

/**
 * Handles an incoming participant that is not known locally. An incoming creator is kept only when
 * it matches the committed creator or no creator is known; otherwise CREATOR is stripped. An
 * uncommitted non-creator is clamped to the admin roles. Example: creator C is known and X arrives
 * with [READ], updated by Y; X is stored with the admin roles.
 */
private fun mergeNewGovernanceParticipant(
    incoming: GroupParticipant,
    creatorPrincipalId: PrincipalId?,
): GroupParticipant? {
    val normalizedIncoming = normalizeGovernanceParticipant(incoming)
    // Changes count as committed when no creator is known or the creator made them.
    val incomingIsCommitted = creatorPrincipalId == null || normalizedIncoming.updatedBy == creatorPrincipalId
    if (normalizedIncoming.status == GroupParticipantStatus.REMOVED && !incomingIsCommitted) {
        return null
    }
    return if (GroupParticipantRole.CREATOR in normalizedIncoming.roles) {
        if (creatorPrincipalId == null || creatorPrincipalId == normalizedIncoming.principalId) {
            normalizedIncoming.asGroupCreator(
                updatedAt = normalizedIncoming.updatedAt,
                updatedBy = normalizedIncoming.updatedBy ?: normalizedIncoming.principalId,
            )
        } else {
            normalizedIncoming.copy(
                roles = normalizedIncoming.roles.filterNot { it == GroupParticipantRole.CREATOR },
            )
        }
    } else if (incomingIsCommitted) {
        normalizedIncoming
    } else {
        normalizedIncoming.copy(roles = groupAdminRoles())
    }
}

/**
 * Resolves one principal present on both sides, with newest `updatedAt` winning. Ties between an
 * active and a removed entry favour the removal. Example: local ACTIVE at t=100 and committed
 * incoming REMOVED at t=100 gives the incoming entry; local REMOVED at t=100 and incoming ACTIVE
 * at t=100 keeps the local one.
 */
private fun mergeGovernanceParticipant(
    existing: GroupParticipant,
    incoming: GroupParticipant,
    creatorPrincipalId: PrincipalId?,
): GroupParticipant? {
    val normalizedExisting = normalizeGovernanceParticipant(existing)
    val normalizedIncoming = normalizeGovernanceParticipant(incoming)
    val existingUpdatedAt = normalizedExisting.updatedAtMs()
    val incomingUpdatedAt = normalizedIncoming.updatedAtMs()
    val incomingIsCommitted = creatorPrincipalId == null || normalizedIncoming.updatedBy == creatorPrincipalId
    // An uncommitted removal never overrides a local entry that is not removed.
    if (
        normalizedIncoming.status == GroupParticipantStatus.REMOVED &&
        normalizedExisting.status != GroupParticipantStatus.REMOVED &&
        !incomingIsCommitted
    ) {
        return normalizedExisting
    }
    return when {
        normalizedExisting.roles == normalizedIncoming.roles || incomingIsCommitted -> {
            val mergedRoles = (normalizedExisting.roles + normalizedIncoming.roles).distinct().sortedBy { it.ordinal }
            when {
                normalizedExisting.status != normalizedIncoming.status -> when {
                    normalizedIncoming.status == GroupParticipantStatus.REMOVED &&
                        incomingUpdatedAt >= existingUpdatedAt -> normalizedIncoming
                    normalizedExisting.status == GroupParticipantStatus.REMOVED &&
                        existingUpdatedAt >= incomingUpdatedAt -> normalizedExisting
                    incomingUpdatedAt > existingUpdatedAt -> normalizedIncoming
                    else -> normalizedExisting
                }
                // With the same status, the strictly newer side wins outright.
                incomingUpdatedAt > existingUpdatedAt -> normalizedIncoming
                incomingUpdatedAt < existingUpdatedAt -> normalizedExisting
                else -> normalizedExisting.copy(
                    roles = mergedRoles,
                    updatedAt = normalizedIncoming.updatedAt ?: normalizedExisting.updatedAt,
                    updatedBy = normalizedIncoming.updatedBy ?: normalizedExisting.updatedBy,
                )
            }
        }
        // An uncommitted change with different roles can only reinstate a removed participant, and
        // only when it is newer; it then gets the admin roles rather than the roles it claims.
        normalizedExisting.status == GroupParticipantStatus.REMOVED &&
            normalizedIncoming.status == GroupParticipantStatus.ACTIVE &&
            incomingUpdatedAt > existingUpdatedAt -> normalizedIncoming.copy(
            roles = groupAdminRoles(),
        )
        else -> normalizedExisting
    }
}

/**
 * `associateBy` keeps the last entry for each principal but at the position of its first
 * occurrence.
 */
private fun normalizeGovernanceParticipants(participants: List<GroupParticipant>): List<GroupParticipant> =
    participants
        .associateBy { it.principalId }
        .values
        .map(::normalizeGovernanceParticipant)

/**
 * Any CREATOR holder also gets the three admin roles. Roles are sorted by ordinal so that list
 * equality, used in the merges and the change checks, does not depend on order.
 */
private fun normalizeGovernanceParticipant(participant: GroupParticipant): GroupParticipant {
    val normalizedRoles = participant.roles.distinct().sortedBy { it.ordinal }
    return participant.copy(
        roles = if (GroupParticipantRole.CREATOR in normalizedRoles) {
            (normalizedRoles + groupAdminRoles())
                .distinct()
                .sortedBy { it.ordinal }
        } else {
            normalizedRoles
        },
    )
}

/**
 * A missing stamp maps to `Long.MIN_VALUE`, so it loses any strict comparison with a stamped
 * entry, and two missing stamps tie. Instants that differ by less than a millisecond also tie.
 */
private fun GroupParticipant.updatedAtMs(): Long =
    updatedAt?.toEpochMilliseconds() ?: Long.MIN_VALUE

/**
 * Decides the name, the icon and their stamp and author after a snapshot arrives. Fields the
 * snapshot lacks never clear local values.
 */
private fun resolveSnapshotMetadataMerge(
    existing: Group?,
    snapshotName: String?,
    snapshotIcon: BinaryData?,
    snapshotMetadataUpdatedAt: Instant?,
    snapshotMetadataUpdatedBy: PrincipalId?,
    senderPrincipalId: PrincipalId,
    fallbackTimestamp: Instant,
): SnapshotMetadataMergeResult {
    // A snapshot with neither a name nor an icon leaves the metadata as it is, or all null for a
    // new group.
    if (snapshotName == null && snapshotIcon == null) {
        return SnapshotMetadataMergeResult(
            name = existing?.name,
            icon = existing?.icon,
            metadataUpdatedAt = existing?.metadataUpdatedAt,
            metadataUpdatedBy = existing?.metadataUpdatedBy,
        )
    }

    val incomingMetadataAt = snapshotMetadataUpdatedAt ?: fallbackTimestamp
    val incomingMetadataBy = snapshotMetadataUpdatedBy ?: senderPrincipalId

    if (existing == null) {
        return SnapshotMetadataMergeResult(
            name = snapshotName,
            icon = snapshotIcon,
            metadataUpdatedAt = incomingMetadataAt,
            metadataUpdatedBy = incomingMetadataBy,
        )
    }

    // With no local stamp, the incoming metadata applies when the local name or icon is missing;
    // otherwise it must be strictly newer. Example: local stamp t=50 and snapshot t=40 keep the
    // local name.
    val shouldApplyIncoming = when (val existingAt = existing.metadataUpdatedAt) {
        null -> existing.name.isNullOrBlank() || existing.icon == null
        else -> incomingMetadataAt > existingAt
    }

    val resolvedName = if (shouldApplyIncoming && snapshotName != null) {
        snapshotName
    } else if (existing.name.isNullOrBlank() && snapshotName != null) {
        snapshotName
    } else {
        existing.name
    }

    val resolvedIcon = if (shouldApplyIncoming && snapshotIcon != null) {
        snapshotIcon
    } else if (existing.icon == null && snapshotIcon != null) {
        snapshotIcon
    } else {
        existing.icon
    }

    // An unchanged result keeps the old stamp. If an older snapshot only filled a missing field,
    // the local stamp is kept, or the incoming one when there is no local stamp.
    val resolvedMetadataAt = when {
        shouldApplyIncoming -> incomingMetadataAt
        resolvedName == existing.name && resolvedIcon == existing.icon -> existing.metadataUpdatedAt
        else -> existing.metadataUpdatedAt ?: incomingMetadataAt
    }

    val resolvedMetadataBy = when {
        shouldApplyIncoming -> incomingMetadataBy
        resolvedName == existing.name && resolvedIcon == existing.icon -> existing.metadataUpdatedBy
        else -> existing.metadataUpdatedBy ?: incomingMetadataBy
    }

    return SnapshotMetadataMergeResult(
        name = resolvedName,
        icon = resolvedIcon,
        metadataUpdatedAt = resolvedMetadataAt,
        metadataUpdatedBy = resolvedMetadataBy,
    )
}

/**
 * Example: "  Team " becomes "Team", and "   " becomes null.
 */
private fun normalizeGroupName(name: String?): String? =
    name?.trim()?.takeIf(String::isNotEmpty)

/**
 * On a tie the first argument is returned.
 */
private fun newerOf(first: Instant, second: Instant): Instant =
    if (first >= second) first else second
