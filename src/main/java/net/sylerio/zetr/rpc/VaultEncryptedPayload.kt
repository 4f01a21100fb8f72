/*
 * Holds the four binary parts of an encrypted vault payload (salt, nonce, ciphertext, mac) as one
 * serializable value; each field is encoded through BinaryDataSerializer instead of default
 * handling.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class VaultEncryptedPayload(
    @Serializable(with = BinaryDataSerializer::class)
    val salt: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val nonce: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val ciphertext: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val mac: BinaryData,
)
