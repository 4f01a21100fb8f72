/*
 * Describes one node's membership as a serializable value: its identity, two public keys,
 * incarnation, state, update time in seconds and endpoints.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.NodeEndpoint
import net.sylerio.zetr.bus.protocol.NodeId

/**
 * Because capabilities defaults to null, decoded input may omit that field.
 */
@Serializable
data class NodeMembershipRecord(
    val nodeId: NodeId,
    val signingPublicKey: BinaryData,
    val encryptionPublicKey: BinaryData,
    val incarnation: Long,
    val state: NodeMembershipState,
    val updatedAtSec: Long,
    val endpoints: List<NodeEndpoint>,
    val capabilities: BinaryData? = null,
)
