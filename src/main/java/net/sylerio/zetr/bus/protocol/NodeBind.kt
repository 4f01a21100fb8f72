/*
 * Serializable host and port list; the defaults bind all IPv4 interfaces with no ports.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NodeBind(
    val host: String = "0.0.0.0",
    val ports: List<Int> = emptyList(),
)
