/*
 * Serializable rights tiers, declared in order from BANNED up through AUTHORITY.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
enum class RightsTier {
    BANNED,
    GUEST,
    KNOWN,
    PRIVILEGED,
    AUTHORITY,
}
