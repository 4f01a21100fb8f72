package net.sylerio.zetr.bus.protocol

/**
 * Key material for one outbound envelope.
 *
 * All fields except [sharedKey] are optional.
 */
data class E2eOutboundKeyMaterial(
    val sharedKey: BinaryData,
    val senderEphemeralPublic: BinaryData? = null,
    val recipientPrekeyId: BinaryData? = null,
    val recipientPrekeyClaimId: BinaryData? = null,
    val recipientPrekeyClaimExpiresAtMs: Long? = null,
    val wrappedSharedKey: BinaryData? = null,
)
