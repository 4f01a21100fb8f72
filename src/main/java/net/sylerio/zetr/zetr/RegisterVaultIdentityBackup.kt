/*
 * Stores an identity payload in the vault under a login and realm, passing the passphrase and
 * invite code unchanged to the gateway and returning whatever it returns.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientIdentityVaultPayload

internal suspend fun registerVaultIdentityBackup(
    gateway: ClientAuthVaultGateway,
    resolvedLogin: String,
    realm: String,
    passphrase: String,
    inviteCode: String,
    payload: ClientIdentityVaultPayload,
) =
    gateway.registerIdentity(resolvedLogin, realm, passphrase, inviteCode, payload)
