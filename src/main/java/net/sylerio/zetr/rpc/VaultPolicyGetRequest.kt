/*
 * Fieldless, single-instance serializable request for the vault policy.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object VaultPolicyGetRequest
