/*
 * Asks the vault gateway whether a resolved login name is free within the given realm.
 */
package net.sylerio.zetr.zetr

internal suspend fun checkRegistrationLoginResult(
    gateway: ClientAuthVaultGateway,
    resolvedLogin: String,
    realm: String,
): Boolean =
    gateway.checkLoginAvailable(resolvedLogin, realm)
