package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Deprecated prekey consume request. E2E V2 does not consume signed
 * receiving-key epochs.
 */
@Deprecated("E2E V2 does not consume signed receiving-key epochs.")
@Serializable
data class E2ePrekeyConsumeRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val prekeyId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val claimId: BinaryData? = null,
)
