/*
 * Serializable message that carries only the ID of the node being probed.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ProbeRequest(
    val targetNodeId: NodeId
)
