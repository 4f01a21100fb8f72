package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Client session that wraps [delegate] and applies end-to-end protection and
 * optional session key rotation on top of it.
 */
class ProtectedClientSession(
    private val delegate: ClientSession,
    private val keyResolver: E2eSharedKeyResolver,
    private val config: E2eProtectionConfig = E2eProtectionConfig(),
) : ClientSession {

    private val replayLock = Mutex()
    private val inboundReplayKeys = LinkedHashMap<BinaryData, Unit>()
    private val rotationLock = Mutex()
    private val rotationStateByRemote = LinkedHashMap<PrincipalId, OutboundRotationState>()
    private val inboundPendingByRemote = LinkedHashMap<PrincipalId, InboundRotationPending>()
    private val inboundCompletedByRemote = LinkedHashMap<PrincipalId, CompletedInboundRotation>()
    private val rotationReplayKeys = LinkedHashMap<BinaryData, Unit>()
    /**
     * Null when keyResolver lacks lifecycle support; init rejects that only if rotation is
     * enabled.
     */
    private val sessionResolver = keyResolver as? E2eSessionKeyLifecycleResolver
    private val rotationConfig = config.sessionRotation
    /**
     * clientId is a getter over delegate, not a stored field, so it can be read here before its
     * own declaration; a backing field declared below would still be null at this point.
     */
    private val localPrincipalId = PrincipalId(clientId)

    init {
        require(config.inboundReplayCacheSize > 0) { "inboundReplayCacheSize must be > 0" }
        if (rotationConfig.enabled) {
            requireNotNull(sessionResolver) {
                "session rotation requires E2eSessionKeyLifecycleResolver"
            }
            requireNotNull(rotationConfig.signingKey) {
                "session rotation requires local signing key"
            }
            require(rotationConfig.maxKeyAgeSec > 0L) { "session rotation maxKeyAgeSec must be > 0" }
            // Keeps the hard limit at or above the soft age limit, so maxKeyAgeSec is always
            // reached first.
            require(rotationConfig.hardMaxKeyAgeSec >= rotationConfig.maxKeyAgeSec) {
                "session rotation hardMaxKeyAgeSec must be >= maxKeyAgeSec"
            }
            require(rotationConfig.oldKeyRetainSec > 0L) { "session rotation oldKeyRetainSec must be > 0" }
            require(rotationConfig.negotiationTimeoutSec > 0L) { "session rotation negotiationTimeoutSec must be > 0" }
            require(rotationConfig.retryIntervalSec > 0L) { "session rotation retryIntervalSec must be > 0" }
            require(rotationConfig.maxRetries > 0) { "session rotation maxRetries must be > 0" }
        }
    }

    override val connectionState: StateFlow<ConnectionState> = delegate.connectionState

    override val clientId: BinaryData
        get() = delegate.clientId

    private fun trace(message: String) {
        // Only the first 8 hex characters of the local id are logged, enough to tell sessions
        // apart.
        ZetrTrace.log("e2e-protected", "me=${localPrincipalId.raw.toHex().take(8)} $message")
    }

    override val incoming: Flow<DeliveredClientBlock> = flow {
        delegate.incoming.collect { delivered ->
            emit(delivered)
        }
    }

}
