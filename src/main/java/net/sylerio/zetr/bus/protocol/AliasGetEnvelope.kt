/*
 * Serializable envelope that pairs a packed alias record with a response nonce; schemaVersion is
 * marked Unsigned and defaults to 1.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class AliasGetEnvelope(
    @Unsigned val schemaVersion: Int = 1,
    val aliasRecordPacked: BinaryData,
    val responseNonce: BinaryData
)
