package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Private identity payload serialized into identity vault.
 */
@Serializable
@Extendable
data class ClientIdentityVaultPayload(
    @Unsigned val version: Int = 1,
    @Serializable(BinaryDataSerializer::class)
    val signingSecretKey: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val vaultId: BinaryData,
    val login: String? = null,
    val realm: String? = null,
    val createdAtMs: Long,
    val lastOpenedAtMs: Long? = null,
)
