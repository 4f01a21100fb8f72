package net.sylerio.zetr.zetr

import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.parseVaultLogin
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.RestoredClientSession

/**
 * The typed login, trimmed; a login without a node domain gets the profile's vault node domain,
 * when the profile names one.
 */
internal fun resolveVaultLogin(login: String, connectionProfile: ClientConnectionProfile?): String {
    val trimmed = login.trim()
    val domain = connectionProfile?.vaultNodeDomain?.takeIf { it.isNotBlank() }
    return if (domain == null || '@' in trimmed) trimmed else "$trimmed@$domain"
}

/**
 * Null when the login may be registered: local_part or local_part@node_domain, a local part of 3 to
 * 64 characters (the vault's alias policy), and no test account ("test…") unless [allowTestUsers].
 */
internal fun validateRegistrationLogin(login: String, allowTestUsers: Boolean): AuthFailure? {
    val localPart = runCatching { parseVaultLogin(login).localPart }.getOrNull()
        ?: return AuthFailure(AuthFailureKind.INVALID_LOGIN, "That login format is not valid for this network.")
    if (localPart.length !in 3..64) {
        return AuthFailure(AuthFailureKind.VALIDATION, "Login must be 3 to 64 characters long.")
    }
    if (!allowTestUsers && localPart.lowercase().startsWith("test")) {
        return AuthFailure(AuthFailureKind.INVALID_LOGIN, "Test accounts are not allowed on this network.")
    }
    return null
}

internal fun RestoredClientSession.toAuthenticatedSession(
    source: AuthSource,
    appSession: ClientAppSession? = null,
    localDataStore: ClientLocalDataStore? = null,
): AuthenticatedSession = AuthenticatedSession(
    principalId = principalId,
    signingKey = signingKey,
    login = login,
    realm = realm,
    vaultId = vaultId,
    connectionProfile = connectionProfile,
    source = source,
    privateKeyBase64Url = signingKey.keyBytes.asByteArray().encodeToBase64Url(),
    appSession = appSession,
    localDataStore = localDataStore,
)
