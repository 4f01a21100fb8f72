/*
 * Keeps registered identities in a map held by one gateway object, so a registration is seen only
 * by later checks and restores on that same object. Every call locks the map. Each call keys it by
 * the normalized login paired with the realm, so two spellings that normalize alike count as one
 * login.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.sylerio.zetr.bus.protocol.normalizeVaultLogin
import net.sylerio.zetr.rpc.ClientIdentityVaultPayload

/**
 * The demo vault gateway, used when no gateway factory is given: identities are kept in memory,
 * under the normalized login and realm, for as long as the composition keeps it.
 */
@Composable
fun rememberInMemoryVaultGateway(): ClientAuthVaultGateway = remember { InMemoryVaultGateway() }

internal class InMemoryVaultGateway : ClientAuthVaultGateway {
    /**
     * Each value pairs the passphrase exactly as typed with its payload, and restore compares the
     * two strings for equality.
     */
    private val identities = mutableMapOf<Pair<String, String>, Pair<String, ClientIdentityVaultPayload>>()

    override suspend fun checkLoginAvailable(login: String, realm: String): Boolean =
        synchronized(identities) { (normalizeVaultLogin(login) to realm) !in identities }

    override suspend fun registerIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String,
        payload: ClientIdentityVaultPayload,
        preferredProfile: String?,
    ): ClientAuthBackupResult = synchronized(identities) {
        val key = normalizeVaultLogin(login) to realm
        // A second registration under the same key fails with LOGIN_TAKEN and leaves the first
        // entry untouched.
        if (key in identities) {
            val failure = AuthFailure(AuthFailureKind.LOGIN_TAKEN, "This login is already taken.")
            return ClientAuthBackupResult(success = false, message = failure.message, failure = failure)
        }
        identities[key] = passphrase to payload
        ClientAuthBackupResult(success = true, message = "Identity kept on this device.")
    }

    override suspend fun restoreIdentity(login: String, realm: String, passphrase: String): ClientIdentityVaultPayload? =
        synchronized(identities) {
            // A wrong passphrase and an unknown login both give null, so a caller can't tell them
            // apart.
            identities[normalizeVaultLogin(login) to realm]?.takeIf { it.first == passphrase }?.second
        }
}
