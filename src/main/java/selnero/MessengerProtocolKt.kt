/*
 * Encodes and decodes messenger metadata (group id, title, members, sender display name) and a
 * group's peer display name hint. Writers leave out null or blank values, and one normalizer trims
 * each display name and cuts it to 128 characters. The file also derives a stable twelve-byte
 * group id for two principals.
 */
@file:JvmName("MessengerProtocolKt")

package selnero

import kotlinx.serialization.builtins.ListSerializer
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * Only present values are put, so a reader gets null or an empty list for an omitted key; members
 * are deduplicated before packing.
 */
fun messengerWireMetadata(
    groupId: GroupId?,
    groupTitle: String?,
    memberPrincipalIds: List<PrincipalId>,
): Map<String, BinaryData> = buildMap {
    groupId?.let { put(MessengerProtocol.META_GROUP_ID, it.value) }
    groupTitle?.trim()?.takeIf { it.isNotEmpty() }?.let {
        put(MessengerProtocol.META_GROUP_TITLE, BinaryData.fromUtf8(it))
    }
    if (memberPrincipalIds.isNotEmpty())
        put(
            MessengerProtocol.META_GROUP_MEMBERS,
            WireCodec.pack(ListSerializer(PrincipalId.serializer()), memberPrincipalIds.distinct()),
        )
}

/** Sender display name metadata, or an empty map when the name is null or blank. */
fun messengerSenderDisplayNameMetadata(senderDisplayName: String?): Map<String, BinaryData> {
    val normalized = normalizeMessengerDisplayName(senderDisplayName)
        ?: return emptyMap()

    return mapOf(
        MessengerProtocol.META_SENDER_DISPLAY_NAME to BinaryData.fromUtf8(normalized)
    )
}

fun MessageBody.groupIdFromMetadata(): GroupId? =
    metadata[MessengerProtocol.META_GROUP_ID]?.let(::GroupId)

fun MessageBody.groupTitleFromMetadata(): String? =
    metadata[MessengerProtocol.META_GROUP_TITLE]
        ?.toByteArray()
        ?.decodeToString()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

fun MessageBody.senderDisplayNameFromMetadata(): String? =
    metadata[MessengerProtocol.META_SENDER_DISPLAY_NAME]
        ?.toByteArray()
        ?.decodeToString()
        ?.let { normalizeMessengerDisplayName(it) }

/**
 * Malformed packed member data yields an empty list instead of throwing, and the result is
 * deduplicated even if the sender's list was not.
 */
fun MessageBody.groupMembersFromMetadata(): List<PrincipalId> =
    metadata[MessengerProtocol.META_GROUP_MEMBERS]?.let {
        runCatching { WireCodec.unpack(ListSerializer(PrincipalId.serializer()), it) }.getOrNull()
    }.orEmpty().distinct()

/** Deterministic local key for implicit P2P chats. */
fun p2pGroupIdFor(
    localPrincipalId: BinaryData,
    remotePrincipalId: BinaryData,
): GroupId {
    // Sorting makes the id independent of argument order, so (A, B) and (B, A) hash the same
    // bytes.
    val sorted = listOf(localPrincipalId, remotePrincipalId).sorted()
    val material = BinaryData.of(
        BinaryData.fromUtf8("zetr:messenger:p2p-group:v1").toByteArray() +
            sorted[0].toByteArray() +
            sorted[1].toByteArray()
    )
    // Only the first 12 bytes of the hash form the group id.
    return GroupId(BinaryData.of(WireCodec.hash(material).toByteArray().copyOf(12)))
}

/** Peer display name hint stored in the group's extension data. */
fun Group.directPeerDisplayNameHint(): String? =
    extensionData[MessengerProtocol.EXT_DIRECT_PEER_DISPLAY_NAME_HINT]
        ?.toByteArray()
        ?.decodeToString()
        ?.let { normalizeMessengerDisplayName(it) }

fun Group.withDirectPeerDisplayNameHint(senderDisplayName: String?): Group {
    // A null or blank name returns the group unchanged, so an existing hint is kept rather than
    // cleared.
    val normalized = normalizeMessengerDisplayName(senderDisplayName) ?: return this
    return copy(
        extensionData = extensionData + (MessengerProtocol.EXT_DIRECT_PEER_DISPLAY_NAME_HINT to BinaryData.fromUtf8(normalized))
    )
}

/**
 * Truncation happens after trimming, so a 128-character result can end in a space; an
 * all-whitespace name becomes null.
 */
private fun normalizeMessengerDisplayName(name: String?): String? =
    name
        ?.trim()
        ?.take(128)
        ?.takeIf { it.isNotEmpty() }
