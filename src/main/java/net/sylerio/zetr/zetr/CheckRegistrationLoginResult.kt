package net.sylerio.zetr.zetr

/**
 * Returns the gateway's checkLoginAvailable answer for this login and realm unchanged.
 */
internal suspend fun checkRegistrationLoginResult(
    desktopGateway: ClientAuthVaultGateway,
    resolvedLogin: String,
    realm: String,
): Boolean =
    desktopGateway.checkLoginAvailable(resolvedLogin, realm)
