/*
 * Serializable liveness state for an advertised node, either ALIVE or LEFT.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
enum class NodeAdvertisementState {
    ALIVE,
    LEFT,
}
