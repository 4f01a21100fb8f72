/*
 * Adapts a VaultClient to E2eVaultSnapshotApi: restore passes straight through to an alias-based
 * snapshot lookup, while backup delegates to an automatic backup and turns a rejected vault write
 * or alias write into an IllegalArgumentException.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId

class VaultClientE2eVaultSnapshotApi(
    private val vaultClient: VaultClient,
) : E2eVaultSnapshotApi {
    override suspend fun restore(login: String, realm: String, passphrase: String): VaultSnapshot? =
        vaultClient.restoreSnapshotByAlias(
            login = login,
            realm = realm,
            passphrase = passphrase,
        )

    override suspend fun backup(
        login: String,
        realm: String,
        passphrase: String,
        snapshot: VaultSnapshot,
        vaultId: BinaryData,
        ownerSigningKey: SigningSecretKey,
        preferredProfile: VaultKdfProfileId?,
        seq: Long,
    ) {
        val result = vaultClient.backupSnapshotAuto(
            login = login,
            realm = realm,
            passphrase = passphrase,
            snapshot = snapshot,
            vaultId = vaultId,
            ownerSigningKey = ownerSigningKey,
            preferredProfile = preferredProfile,
            seq = seq,
        )
        // The vault result is checked before the alias result, so when both are rejected the vault
        // reason is reported; a null reason becomes fixed fallback text.
        require(result.putVault.accepted) { "E2E vault backup rejected: ${result.putVault.reason ?: "unknown vault rejection"}" }
        require(result.putAlias.accepted) { "E2E vault alias rejected: ${result.putAlias.reason ?: "unknown alias rejection"}" }
    }
}
