/*
 * Bundles the credentials, vault id and owner signing key that a vault store needs.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId

/**
 * preferredVaultKdfProfile defaults to null and has the same type as the preferredProfile that
 * backup accepts.
 */
data class E2eVaultStoreConfig(
    val login: String,
    val realm: String,
    val passphrase: String,
    val vaultId: BinaryData,
    val ownerSigningKey: SigningSecretKey,
    val preferredVaultKdfProfile: VaultKdfProfileId? = null,
    /**
     * How the vault's stored secrets are protected; defaults to [NoOpE2eSecretProtection].
     */
    val protection: E2eSecretProtection = NoOpE2eSecretProtection,
)
