/*
 * Invoking it builds a snapshot, vault id and signing key from one identity payload and sends them
 * to the vault client's backup call.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientIdentityVaultPayload
import net.sylerio.zetr.rpc.VaultClient
import net.sylerio.zetr.rpc.signingKey
import net.sylerio.zetr.rpc.toVaultSnapshot

/**
 * Backs up the identity payload's snapshot to the vault, using the next
 * attempt number (attempt + 1).
 */
internal class RegisterIdentityBackup(
    private val client: VaultClient,
    private val login: String,
    private val realm: String,
    private val passphrase: String,
    private val payload: ClientIdentityVaultPayload,
    private val attempt: Int,
) {
    /**
     * The Int is widened to Long before adding, so attempt 0 gives seq 1 and Int.MAX_VALUE gives
     * 2147483648 without wrapping.
     */
    suspend operator fun invoke() = client.backupSnapshotAuto(
        login = login,
        realm = realm,
        passphrase = passphrase,
        snapshot = payload.toVaultSnapshot(),
        vaultId = payload.vaultId,
        ownerSigningKey = payload.signingKey(),
        seq = attempt.toLong() + 1,
    )
}
