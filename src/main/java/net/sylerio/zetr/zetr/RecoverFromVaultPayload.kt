/*
 * Passes an identity restore request to the vault gateway and returns the vault payload, or null
 * when the gateway returns none.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientIdentityVaultPayload

internal suspend fun recoverFromVaultPayload(
    gateway: ClientAuthVaultGateway,
    resolvedLogin: String,
    realm: String,
    passphrase: String,
): ClientIdentityVaultPayload? =
    gateway.restoreIdentity(resolvedLogin, realm, passphrase)
