/*
 * Contract the auth screen relies on: it observes AuthState and calls suspend operations for vault
 * recovery, registration, login checks, logout, diagnostics and session restore.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow
import net.sylerio.zetr.rpc.ClientConnectionProfile

interface AuthScreenController {
    val state: StateFlow<AuthState>

    suspend fun recoverFromVault(
        login: String,
        realm: String,
        passphrase: String,
        connectionProfile: ClientConnectionProfile?,
    )

    suspend fun registerVaultIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String,
        connectionProfile: ClientConnectionProfile?,
    )

    /**
     * Returns an AuthFailure when the login is rejected, otherwise null.
     */
    suspend fun checkRegistrationLogin(
        login: String,
        realm: String,
        connectionProfile: ClientConnectionProfile?,
    ): AuthFailure?

    suspend fun logout(forgetLocalSession: Boolean)

    suspend fun sendDiagnosticLog(
        connectionProfile: ClientConnectionProfile?,
        platform: String,
        log: String,
        loginName: String? = null,
    ): String?

    suspend fun restoreRememberedSession(connectionProfileOverride: ClientConnectionProfile? = null)
}
