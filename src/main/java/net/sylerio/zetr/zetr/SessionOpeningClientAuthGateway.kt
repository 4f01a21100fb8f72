/*
 * Runs three account operations against a vault node, each on its own session that is opened
 * through the injected openSession function and closed before the method returns. Each method
 * follows the same path: open a session, wrap it in a VaultClient (plus an AdminClient for
 * registration) addressed to the profile's node principal, make the calls, then close the clients
 * and then the session in a finally block. The login check and the restore sign their session with
 * a new throwaway key. Registration signs with the key taken from the identity payload, redeems
 * the invite and retries the backup on exceptions.
 */
package net.sylerio.zetr.zetr

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.AliasAvailabilityCheckRequest
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientIdentityVaultPayload
import net.sylerio.zetr.rpc.VaultClient
import net.sylerio.zetr.rpc.decodeClientIdentityVaultPayload
import net.sylerio.zetr.rpc.signingKey
import net.sylerio.zetr.trace.ZetrTrace

// Auth gateway that opens a short-lived session for each request and closes it afterwards.
class SessionOpeningClientAuthGateway(
    private val connectionProfile: ClientConnectionProfile,
    private val openSession: suspend (ClientConnectionProfile, SigningSecretKey) -> ClientSession,
) : ClientAuthVaultGateway {
    /**
     * Only errors from closing are swallowed; an exception from openSession or from the
     * availability check reaches the caller.
     */
    override suspend fun checkLoginAvailable(
        login: String,
        realm: String,
    ): Boolean {
        // The session is signed with a freshly generated throwaway key.
        val bootstrapKey = SigningSecretKey.new()
        val session = openSession(connectionProfile, bootstrapKey)
        val client =
            VaultClient(
                clientSession = session,
                remoteId = connectionProfile.nodePrincipalId,
            )
        // The try starts after the session exists, so a failed openSession leaves nothing to
        // close.
        return try {
            client
                .checkAliasAvailability(
                    AliasAvailabilityCheckRequest(
                        login = login,
                        realm = realm,
                    ),
                ).available
        } finally {
            // Failures while closing are ignored so they do not mask the result or the original error.
            runCatching { client.close() }
            runCatching { session.close() }
        }
    }

    /**
     * Returns null when the session cannot be opened or the vault has no snapshot, and the decoded
     * payload otherwise; errors from the restore call or from decoding still propagate after
     * cleanup.
     */
    override suspend fun restoreIdentity(login: String, realm: String, passphrase: String): ClientIdentityVaultPayload? {
        ZetrTrace.log(
            "vault-gateway",
            "restoreIdentity start login=$login realm=$realm node=${connectionProfile.endpointAddress} transport=${connectionProfile.transportProfileId}"
        )
        val clientKey = SigningSecretKey.new()
        // The guarded action turns an open failure into GuardedAuthActionResult.Failure, which is
        // logged and mapped to the same null as a missing snapshot.
        val session = when (val result = runGuardedNetworkAction(
            operation = "Open recovery session",
            connectionMessage = "Couldn’t connect to the bus. Check the network and try again.",

            ) {
            openSession(connectionProfile, clientKey)
        }) {
            is GuardedAuthActionResult.Success -> result.value
            is GuardedAuthActionResult.Failure -> {
                ZetrTrace.log(
                    "vault-gateway",
                    "restoreIdentity session-open failed kind=${result.failure.kind} msg=${result.failure.message}"
                )
                return null
            }
        }
        ZetrTrace.log("vault-gateway", "restoreIdentity session-open ok")
        val vaultClient = VaultClient(session, remoteId = connectionProfile.nodePrincipalId)
        return try {
            val snapshot = vaultClient.restoreSnapshotByAlias(login, realm, passphrase)
            ZetrTrace.log("vault-gateway", "restoreIdentity snapshot=${if (snapshot != null) "ok" else "null"}")
            snapshot?.decodeClientIdentityVaultPayload()
        } finally {
            // Close failures are ignored so they don't hide the result or the original error.
            runCatching { vaultClient.close() }
            runCatching { session.close() }
        }
    }

    /**
     * Opens a session under the identity's own key, redeems [inviteCode] for it, then backs the
     * identity up under the login, up to REGISTRATION_BACKUP_ATTEMPTS times.
     */
    override suspend fun registerIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String,
        payload: ClientIdentityVaultPayload,
        preferredProfile: String?,
    ): ClientAuthBackupResult {
        // The session is opened outside the try, so if opening fails there is nothing for the
        // finally block to close.
        val session = openSession(connectionProfile, payload.signingKey())
        val adminClient = AdminClient(session, connectionProfile.nodePrincipalId.value)
        val vaultClient = VaultClient(session, remoteId = connectionProfile.nodePrincipalId)
        try {
            // CancellationException is rethrown so that coroutine cancellation is not reported as
            // a failed invite.
            runCatching { adminClient.redeemInvite(inviteCode.trim()) }.onFailure { error ->
                if (error is CancellationException) throw error
                val failure = mapInviteRedeemFailure(error)
                return ClientAuthBackupResult(success = false, message = failure.message, failure = failure)
            }
            var lastError: Throwable? = null
            // The return statements inside onSuccess leave registerIdentity itself, so the first
            // attempt that does not throw ends the loop. A refusal is returned at once and is not
            // retried; only exceptions lead to another attempt.
            repeat(REGISTRATION_BACKUP_ATTEMPTS) { attempt ->
                val outcome = runCatching {
                    RegisterIdentityBackup(vaultClient, login, realm, passphrase, payload, attempt)()
                }
                outcome.onSuccess { backup ->
                    val refusal = backup.putVault.reason.takeUnless { backup.putVault.accepted }
                        ?: backup.putAlias.reason.takeUnless { backup.putAlias.accepted }
                    if (!backup.putVault.accepted || !backup.putAlias.accepted) {
                        val failure = mapAliasFailure(refusal ?: "The vault refused the backup.")
                        return ClientAuthBackupResult(success = false, message = failure.message, failure = failure)
                    }
                    return ClientAuthBackupResult(
                        success = true,
                        message = "Identity backed up.",
                        usedProfile = backup.usedProfile.name,
                    )
                }
                // This line is reached only when the attempt threw, so exceptionOrNull is non-null
                // here.
                val error = checkNotNull(outcome.exceptionOrNull())
                if (error is CancellationException) throw error
                lastError = error
                // The wait happens only between attempts, never after the last one; if
                // REGISTRATION_BACKUP_ATTEMPTS were 3, there would be two waits.
                if (attempt + 1 < REGISTRATION_BACKUP_ATTEMPTS) delay(REGISTRATION_BACKUP_RETRY_DELAY_MS)
            }
            // Every attempt threw, so the last exception is rethrown after cleanup.
            throw checkNotNull(lastError)
        } finally {
            // Both clients are closed before the session they share.
            runCatching { adminClient.close() }
            runCatching { vaultClient.close() }
            runCatching { session.close() }
        }
    }
}
