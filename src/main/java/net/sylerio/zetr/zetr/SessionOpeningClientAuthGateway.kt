package net.sylerio.zetr.zetr

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.rpc.AliasAvailabilityCheckRequest
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.VaultClient

// Auth gateway that opens a short-lived session for each request and closes it afterwards.
class SessionOpeningClientAuthGateway(
    private val connectionProfile: ClientConnectionProfile,
    private val openSession: suspend (ClientConnectionProfile, SigningSecretKey) -> ClientSession,
) : ClientAuthVaultGateway {
    /**
     * Each call opens and closes its own session, so no connection state carries between checks.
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
        return try {
            // The login is checked as an alias in the given realm.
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
            // The client closes before the session it uses as transport, and the session still
            // closes if the client's close fails.
            runCatching { session.close() }
        }
    }
}
