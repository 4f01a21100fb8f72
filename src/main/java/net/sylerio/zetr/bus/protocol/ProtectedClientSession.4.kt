package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

class ProtectedClientSession(
    private val keyResolver: E2eSharedKeyResolver,
    private val config: E2eProtectionConfig,
) : ClientSession {

    private val replayLock = Mutex()
    private val inboundReplayKeys = LinkedHashMap<BinaryData, Unit>()

    private suspend fun publishFallback(block: ClientBlock, sender: BinaryData, ownerPrincipal: BinaryData, routes: List<E2eOutboundRoute>): BlockId {
        var lastError: Throwable? = null
        for ((index, route) in routes.withIndex()) {
            yield()
            val result = runCatching { publishSingle(block, sender, route.recipientPrincipalId, route.keyMaterial) }
            if (result.isSuccess) {
                // the remaining routes were not used, so their claims are released
                routes.drop(index + 1).forEach {
                    yield()
                    releaseClaimIfNeeded(ownerPrincipal, it)
                }
                return requireNotNull(result.getOrNull())
            }
            releaseClaimIfNeeded(ownerPrincipal, route)
            lastError = result.exceptionOrNull()
        }
        // An empty route list also lands here, with a null cause.
        throw IllegalStateException("failed to publish with E2E fallback routes", lastError)
    }

    private suspend fun releaseClaimIfNeeded(ownerPrincipal: BinaryData, route: E2eOutboundRoute) {
        val claimId = route.keyMaterial.recipientPrekeyClaimId ?: return
        val resolver = keyResolver as? E2eRoutingResolver ?: return
        // Release failures are dropped so they never replace the publish result.
        runCatching { resolver.releaseRouteClaim(ownerPrincipal, claimId) }
    }

    /**
     * Returns true when the envelope was already recorded, false when it is new.
     */
    suspend fun markInboundReplaySeen(envelope: E2eEnvelope): Boolean {
        // The fixed prefix keeps these hashes apart from other uses of WireCodec.hash; a resent
        // envelope yields the same key.
        val key = WireCodec.hash(BinaryData.fromUtf8("zetr:e2e:replay:v1") + envelope.sender + envelope.recipient + envelope.nonce + envelope.mac)
        return replayLock.withLock {
            if (inboundReplayKeys.containsKey(key)) true else {
                inboundReplayKeys[key] = Unit
                // evict the oldest keys while the cache is over its limit
                while (inboundReplayKeys.size > config.inboundReplayCacheSize) {
                    yield()
                    // LinkedHashMap keeps insertion order and a repeated key is never re-inserted,
                    // so the first key is always the oldest one seen.
                    val first = inboundReplayKeys.keys.firstOrNull() ?: break
                    inboundReplayKeys.remove(first)
                }
                false
            }
        }
    }
}
