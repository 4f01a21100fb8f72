/*
 * Serializable record of a stored client session: principal identity, optional login, realm, vault
 * and connection details, a sealed signing key and optional sealed vault passphrase, plus
 * timestamps.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Only principalId, protectionId, sealedSigningSecretKey and both timestamps lack defaults, so
 * callers must supply them; version defaults to 1.
 */
@Serializable
@Extendable
data class StoredClientSession(
    @Unsigned val version: Int = 1,
    val principalId: PrincipalId,
    val login: String? = null,
    val realm: String? = null,
    val vaultId: BinaryData? = null,
    val connectionProfile: ClientConnectionProfile? = null,
    val protectionId: String,
    val sealedSigningSecretKey: BinaryData,
    val sealedVaultPassphrase: BinaryData? = null,
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
