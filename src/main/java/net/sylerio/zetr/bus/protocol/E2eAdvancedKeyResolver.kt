/*
 * Extends the shared-key resolver with two suspend lookups: one takes the inbound handshake fields
 * of an envelope and yields key bytes, the other yields outbound key material for a remote
 * principal. Both may return null.
 */
package net.sylerio.zetr.bus.protocol

interface E2eAdvancedKeyResolver : E2eSharedKeyResolver {
    suspend fun resolveForInboundHandshake(
        sender: PrincipalId,
        senderEphemeralPublic: BinaryData,
        recipientPrekeyId: BinaryData,
        recipientPrekeyClaimId: BinaryData?,
        wrappedSharedKey: BinaryData?,
    ): BinaryData?

    suspend fun resolveForOutbound(remote: PrincipalId): E2eOutboundKeyMaterial?
}
