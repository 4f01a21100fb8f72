package net.sylerio.zetr.bus.protocol

/**
 * Recipient identity plus key material for one envelope.
 */
data class E2eOutboundRoute(
    val recipientPrincipalId: PrincipalId,
    val keyMaterial: E2eOutboundKeyMaterial,
)
