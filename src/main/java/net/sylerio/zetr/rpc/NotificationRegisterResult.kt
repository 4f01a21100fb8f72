/*
 * Serializable result holding a single binary key id, encoded through BinaryDataSerializer instead
 * of a default serializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class NotificationRegisterResult(
    @Serializable(with = BinaryDataSerializer::class)
    val keyId: BinaryData,
)
