/*
 * Serializable record pairing a prekey id with its sealed secret and millisecond timestamps.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * The expiry may be omitted when decoding, in which case it becomes null.
 */
@Serializable
internal data class E2ePrekeyRecord(
    val prekeyId: BinaryData,
    val secretSealed: BinaryData,
    val createdAtMs: Long,
    val expiresAtMs: Long? = null,
)
