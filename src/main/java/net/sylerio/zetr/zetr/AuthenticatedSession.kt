/*
 * Bundles a signed-in session: the principal id, signing key, Base64Url private key text and
 * source are required, and the other six fields default to null. Equality and copy() span all
 * fields.
 */
package net.sylerio.zetr.zetr

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientLocalDataStore

data class AuthenticatedSession(
    val principalId: PrincipalId,
    val signingKey: SigningSecretKey,
    val login: String? = null,
    val realm: String? = null,
    val vaultId: BinaryData? = null,
    val connectionProfile: ClientConnectionProfile? = null,
    val source: AuthSource,
    val privateKeyBase64Url: String,
    val appSession: ClientAppSession? = null,
    val localDataStore: ClientLocalDataStore? = null,
)
