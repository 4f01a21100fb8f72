package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientIdentityVaultPayload

interface ClientAuthVaultGateway {
    suspend fun checkLoginAvailable(login: String, realm: String): Boolean

    /**
     * preferredProfile may be null; the result carries success, usedProfile and any failure.
     */
    suspend fun registerIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String,
        payload: ClientIdentityVaultPayload,
        preferredProfile: String? = null,
    ): ClientAuthBackupResult

    /**
     * Returns the payload directly rather than a ClientAuthBackupResult; null when the vault has
     * no identity for these credentials.
     */
    suspend fun restoreIdentity(
        login: String,
        realm: String,
        passphrase: String,
    ): ClientIdentityVaultPayload?
}
