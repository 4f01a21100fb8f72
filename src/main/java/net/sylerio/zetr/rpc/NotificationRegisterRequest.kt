/*
 * Serializable pair of a binary public key, encoded through BinaryDataSerializer, and a device id
 * string.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class NotificationRegisterRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val pubKey: BinaryData,
    val deviceId: String,
)
