/*
 * Serializable policy pairing the active profile id with an additional-factor flag that defaults
 * to false.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultRecoveryPolicy(
    val activeKdfProfile: VaultKdfProfileId,
    val requiresAdditionalFactor: Boolean = false,
)
