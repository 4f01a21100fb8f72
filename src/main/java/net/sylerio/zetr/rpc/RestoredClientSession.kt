package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * A restored client session.
 *
 * Holds the principal's identity, its signing key and optional metadata
 * about the connection.
 *
 * @param principalId principal's identifier
 * @param signingKey principal's signing key
 * @param login user's login name, if available
 * @param realm authentication realm, if applicable
 * @param vaultId vault ID, if applicable
 * @param connectionProfile how to reach the server, if known
 * @param vaultPassphrase vault passphrase, if available
 * @param createdAtMs timestamp when this session was created
 * @param updatedAtMs timestamp of the last update
 */
data class RestoredClientSession(
    val principalId: PrincipalId,
    val signingKey: SigningSecretKey,
    val login: String? = null,
    val realm: String? = null,
    val vaultId: BinaryData? = null,
    val connectionProfile: ClientConnectionProfile? = null,
    val vaultPassphrase: String? = null,
    val createdAtMs: Long,
    val updatedAtMs: Long
)
