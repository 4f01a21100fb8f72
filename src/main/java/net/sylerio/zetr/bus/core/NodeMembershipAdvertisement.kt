package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/** Membership advertisement: the unsigned payload together with its signature. */
@Serializable
public data class NodeMembershipAdvertisement(
    val unsigned: NodeMembershipAdvertisementUnsigned,
    @Serializable(with = BinaryDataSerializer::class)
    val signature: BinaryData,
)
