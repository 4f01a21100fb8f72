package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.yield

// Client session that protects outbound blocks end to end before handing them to the
// wrapped session; commit and close pass straight through.
class ProtectedClientSession(
    private val delegate: ClientSession,
    internal val keyResolver: E2eSharedKeyResolver,
    internal val config: E2eProtectionConfig,
) : ClientSession by delegate {

    override suspend fun publish(block: ClientBlock): BlockId {
        // Zero or several recipients are rejected with IllegalArgumentException before any key
        // work.
        require(block.recipients.size == 1) { "ProtectedClientSession currently supports point-to-point blocks only" }

        val sender = PrincipalId(clientId)
        val recipient = block.recipients.first()
        maybeInitiateRotation(recipient)
        if (keyResolver is E2eRoutingResolver) {
            val flags = when (config.deliveryMode) {
                E2eDeliveryMode.PREFERRED_WITH_FALLBACK -> 8
                E2eDeliveryMode.FANOUT_ALL -> 64
            }
            // Two attempts: a failure on the first one retries with freshly resolved routes.
            repeat(2) { attempt ->
                val routes = keyResolver.resolveRoutesForOwner(recipient, flags)
                yield()
                // Empty routes skip this attempt; if both attempts find none, publishing falls
                // back to the single-key path below.
                if (routes.isEmpty()) return@repeat
                try {
                    return when (config.deliveryMode) {
                        E2eDeliveryMode.PREFERRED_WITH_FALLBACK -> publishFallback(block, sender, recipient, routes)
                        E2eDeliveryMode.FANOUT_ALL -> publishFanout(block, sender, recipient, routes)
                    }
                } catch (error: Throwable) {
                    // A first-attempt failure is swallowed so the loop retries; only the second
                    // failure propagates.
                    if (attempt == 1) throw error
                }
            }
        }
        // A null shared key leaves material null, which the require below turns into an error.
        val material = if (keyResolver is E2eAdvancedKeyResolver) keyResolver.resolveForOutbound(recipient)
        else keyResolver.resolveSharedKey(recipient)?.let {
            E2eOutboundKeyMaterial(it)
        }
        require(material != null) { "missing E2E key material for recipient $recipient" }
        return publishSingle(block, sender, recipient, material)
    }

    override suspend fun commit(blockId: BlockId) {
        delegate.commit(blockId)
    }

    override suspend fun close() {
        delegate.close()
    }
}
