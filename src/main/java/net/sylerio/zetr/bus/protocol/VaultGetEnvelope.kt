/*
 * Bundles two packed records, a payload and a nonce as BinaryData, plus an unsigned schemaVersion
 * defaulting to 1.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultGetEnvelope(
    @Unsigned
    val schemaVersion: Int = 1,
    val aliasRecordPacked: BinaryData,
    val blobRecordPacked: BinaryData,
    val payload: BinaryData,
    val responseNonce: BinaryData
)
