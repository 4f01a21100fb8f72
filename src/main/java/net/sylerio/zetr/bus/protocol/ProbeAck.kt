/*
 * Serializable record pairing a target node ID with a flag telling whether that node is reachable.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ProbeAck(
    val targetNodeId: NodeId,
    val reachable: Boolean,
)
