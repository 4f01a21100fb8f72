/*
 * Serializable record carrying one end-to-end message between two principals: cipher profile,
 * optional key-exchange fields, nonce, ciphertext and MAC.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Only sender, recipient, nonce, ciphertext and mac must be given; otherwise schemaVersion is 1,
 * profile is SYMMETRIC_BLAKE2B_V1 and the four key-exchange fields are null.
 */
@Serializable
data class E2eEnvelope(
    @Unsigned
    val schemaVersion: Int = 1,
    val profile: E2eCipherProfile = E2eCipherProfile.SYMMETRIC_BLAKE2B_V1,
    val sender: PrincipalId,
    val recipient: PrincipalId,
    val senderEphemeralPublic: BinaryData? = null,
    val recipientPrekeyId: BinaryData? = null,
    val recipientPrekeyClaimId: BinaryData? = null,
    val wrappedSharedKey: BinaryData? = null,
    val nonce: BinaryData,
    val ciphertext: BinaryData,
    val mac: BinaryData,
)
