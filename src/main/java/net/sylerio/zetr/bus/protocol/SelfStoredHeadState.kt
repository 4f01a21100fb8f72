/*
 * Serializable two-value state, ACTIVE or DELETED, carried by SelfStoredHeadSignable records.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class SelfStoredHeadState {
    ACTIVE,
    DELETED,
}
