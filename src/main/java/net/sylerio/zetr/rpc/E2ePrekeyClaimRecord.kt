package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle

/**
 * Record matching a claim id to an uploaded prekey bundle, with the claim's expiry time.
 */
@Deprecated("E2E V2 uses durable receiving-key epochs; claim records are advisory only.")
@Serializable
data class E2ePrekeyClaimRecord(
    val bundle: E2ePrekeyBundle,
    @Serializable(with = BinaryDataSerializer::class)
    val claimId: BinaryData,
    val claimExpiresAtMs: Long,
)
