package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

// Signed publication of the public receiving key a principal's device
// currently uses to decrypt deliveries addressed to it.
@Serializable
data class E2eReceivingKeyEpoch(
    @Unsigned
    val version: Int = 2,
    // Identity that signs this publication.
    val ownerPrincipalId: PrincipalId,
    val deviceId: String,
    // Optional routing identity, kept separate from ownerPrincipalId.
    val routingPrincipalId: PrincipalId? = null,
    val epochId: BinaryData,
    val publicDhKey: BinaryData,
    val createdAtMs: Long,
    val usableFromMs: Long,
    val usableUntilMs: Long? = null,
    // Optional wall-clock deadline for decrypting with this key.
    val decryptUntilMs: Long? = null,
    val ownerSignature: BinaryData,
)
