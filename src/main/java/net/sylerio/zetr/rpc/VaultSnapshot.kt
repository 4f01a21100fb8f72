/*
 * Holds one binary payload as a serializable value, encoded through BinaryDataSerializer by the
 * field annotation.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class VaultSnapshot(
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
)
