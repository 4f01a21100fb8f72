package net.sylerio.zetr.bus.protocol

import kotlin.time.Clock
import kotlinx.coroutines.yield

class ProtectedClientSession(
    private val delegate: ClientSession,
) : ClientSession {
    private suspend fun publishSingle(
        block: ClientBlock,
        sender: PrincipalId,
        recipientPrincipal: PrincipalId,
        material: E2eOutboundKeyMaterial,
    ): BlockId {
        // Only the pairing of a prekey id with a wrapped key is rejected. Either one alone passes.
        require(!(material.recipientPrekeyId != null && material.wrappedSharedKey != null)) {
            "wrappedSharedKey prekey exchange is forbidden; use DH-derived key material only"
        }
        val exp = material.recipientPrekeyClaimExpiresAtMs
        if (exp != null) {
            val now = Clock.System.now().toEpochMilliseconds()
            // The claim must expire strictly after now, so a claim expiring at this exact
            // millisecond fails. A null expiry skips the check.
            check(exp > now) { "recipient prekey claim is expired" }
        }
        val payload = E2eEnvelopeCodec.seal(
            ordinaryPayload = block.payload,
            headerBlock = block,
            senderPrincipalId = sender,
            recipientPrincipalId = recipientPrincipal,
            sharedKey = material.sharedKey,
            senderEphemeralPublic = material.senderEphemeralPublic,
            recipientPrekeyId = material.recipientPrekeyId,
            recipientPrekeyClaimId = material.recipientPrekeyClaimId,
            wrappedSharedKey = material.wrappedSharedKey,
        )
        // Each sealed copy is addressed to this single recipient only.
        val protectedBlock = block.copy(
            recipients = listOf(recipientPrincipal),
            payload = payload,
        )
        return delegate.publish(protectedBlock)
    }

    private suspend fun publishFanout(
        block: ClientBlock,
        sender: PrincipalId,
        ownerRecipient: PrincipalId,
        routes: List<E2eOutboundRoute>,
    ): BlockId {
        var firstId: BlockId? = null
        var lastError: Throwable? = null
        for (route in routes) {
            // give other coroutines a chance to run between routes
            yield()
            val result = runCatching {
                publishSingle(block, sender, route.recipientPrincipalId, route.keyMaterial)
            }
            // A failed route releases its claim and is otherwise skipped, so the remaining routes
            // are still attempted.
            result.fold(
                onSuccess = { id ->
                    if (firstId == null) firstId = id
                },
                onFailure = { e ->
                    lastError = e
                    releaseClaimIfNeeded(ownerRecipient, route)
                },
            )
        }
        // Succeeds if any route published and returns the first successful id. An empty route list
        // throws with a null cause.
        return firstId ?: throw IllegalStateException("failed to publish to all E2E routes", lastError)
    }

}
