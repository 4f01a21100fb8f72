/*
 * Serializable result bundling the vault policy, alias policy and allowed VaultKdfProfileId
 * values; because allowed profiles form a Set, they hold no duplicates.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.VaultAliasPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig

@Serializable
data class VaultPolicyGetResult(
    val policy: VaultPolicyConfig,
    val aliasPolicy: VaultAliasPolicyConfig,
    val allowedProfiles: Set<VaultKdfProfileId>,
)
