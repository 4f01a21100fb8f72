/*
 * Serializable lifecycle states a prekey claim record can hold.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class E2ePrekeyClaimStatus {
    ACTIVE,
    CONSUMED,
    EXPIRED,
    RELEASED,
}
