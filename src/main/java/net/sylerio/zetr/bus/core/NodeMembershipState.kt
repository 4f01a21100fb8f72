/*
 * Lists the four membership states a node record can carry, serialized by name.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
enum class NodeMembershipState {
    ALIVE,
    SUSPECT,
    DEAD,
    LEFT,
}
