package net.sylerio.zetr.zetr

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientIdentityVaultPayload
import net.sylerio.zetr.rpc.VaultClient
import net.sylerio.zetr.rpc.decodeClientIdentityVaultPayload
import net.sylerio.zetr.trace.ZetrTrace

class SessionOpeningClientAuthGateway(

    private val connectionProfile: ClientConnectionProfile,
    private val openSession: suspend (ClientConnectionProfile, SigningSecretKey) -> ClientSession,
) : ClientAuthVaultGateway {
    override suspend fun restoreIdentity(login: String, realm: String, passphrase: String): ClientIdentityVaultPayload? {
        ZetrTrace.log(
            "vault-gateway",
            "restoreIdentity start login=$login realm=$realm node=${connectionProfile.endpointAddress} transport=${connectionProfile.transportProfileId}"
        )
        // A fresh signing key is made for every call and is never stored, so each recovery runs
        // under its own one-off client identity.
        val clientKey = SigningSecretKey.new()
        val session = when (val result = runGuardedNetworkAction(
            title = "Open recovery session",
            userMessage = "Couldn’t connect to the bus. Check the network and try again.",

            ) {
            openSession(connectionProfile, clientKey)
        }) {
            is GuardedAuthActionResult.Success -> result.value
            is GuardedAuthActionResult.Failure -> {
                ZetrTrace.log(
                    "vault-gateway",
                    "restoreIdentity session-open failed kind=${result.failure.kind} msg=${result.failure.message}"
                )
                // A failed session open returns null, the same as a missing snapshot, so callers
                // cannot tell the two apart.
                return null
            }
        }
        ZetrTrace.log("vault-gateway", "restoreIdentity session-open ok")
        val vaultClient = VaultClient(session, remoteId = connectionProfile.nodePrincipalId)
        return try {
            val snapshot = vaultClient.restoreSnapshotByAlias(login, realm, passphrase)
            ZetrTrace.log("vault-gateway", "restoreIdentity snapshot=${if (snapshot != null) "ok" else "null"}")
            // Decoding runs only on a found snapshot. A decoding error is still thrown, after both
            // closes below.
            snapshot?.let { decodeClientIdentityVaultPayload(it) }
        } finally {
            // Close failures are ignored so they don't hide the result or the original error.
            runCatching { vaultClient.close() }
            // The session closes after the vault client because the client was built on it.
            runCatching { session.close() }
        }
    }
}
