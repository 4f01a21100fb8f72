/*
 * Holds one node's advertised identity, two public keys, incarnation, state, update time in
 * seconds and endpoints as a kotlinx.serialization value, encoding each binary field through
 * BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.NodeEndpoint
import net.sylerio.zetr.bus.protocol.NodeId

/**
 * Because capabilities defaults to null, decoding input that lacks that field still succeeds.
 */
@Serializable
data class NodeMembershipAdvertisementUnsigned(
    val nodeId: NodeId,
    @Serializable(with = BinaryDataSerializer::class) val signingPublicKey: BinaryData,
    @Serializable(with = BinaryDataSerializer::class) val encryptionPublicKey: BinaryData,
    val incarnation: Long,
    val state: NodeAdvertisementState,
    val updatedAtSec: Long,
    val endpoints: List<NodeEndpoint>,
    @Serializable(with = BinaryDataSerializer::class) val capabilities: BinaryData? = null,
)
