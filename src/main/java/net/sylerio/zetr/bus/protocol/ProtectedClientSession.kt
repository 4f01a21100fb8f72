/*
 * Wraps another ClientSession so that every outbound block is sealed into an E2E envelope for a
 * single recipient, and can negotiate fresh per-peer session keys over a signed four-message
 * handshake. publish resolves key material, first through routes when the resolver supports
 * routing and otherwise directly, and each send is preceded by a rotation check that may emit a
 * control message. The rotation handshake runs init, then ack, then commit, then confirm. The
 * initiator keeps its progress in rotationStateByRemote, and the responder keeps its progress in
 * inboundPendingByRemote and then inboundCompletedByRemote. replayLock guards the inbound replay
 * cache, and rotationLock guards the rotation maps and the rotation replay cache.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Client session that wraps [delegate] and applies end-to-end protection and
 * optional session key rotation on top of it.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class ProtectedClientSession(
    private val delegate: ClientSession,
    internal val keyResolver: E2eSharedKeyResolver,
    internal val config: E2eProtectionConfig = E2eProtectionConfig(),
) : ClientSession {

    private val replayLock = Mutex()
    /**
     * Insertion-ordered map used as a bounded set: the first key is always the oldest, which is
     * what the eviction loops rely on.
     */
    private val inboundReplayKeys = LinkedHashMap<BinaryData, Unit>()
    /**
     * Guards rotationStateByRemote, inboundPendingByRemote, inboundCompletedByRemote and
     * rotationReplayKeys; sends always happen after it is released.
     */
    private val rotationLock = Mutex()
    /**
     * Initiator-side negotiation per remote; replaced when a new attempt starts, removed on a
     * matching confirm or by stale cleanup.
     */
    private val rotationStateByRemote = LinkedHashMap<PrincipalId, OutboundRotationState>()
    /**
     * Responder-side record created when an init is answered with an ack, holding the candidate
     * key until a matching commit installs it.
     */
    private val inboundPendingByRemote = LinkedHashMap<PrincipalId, InboundRotationPending>()
    /**
     * Lets a repeated commit be answered with a fresh confirm without installing the key twice;
     * cleared when a new init arrives from that remote, or after negotiationTimeoutSec.
     */
    private val inboundCompletedByRemote = LinkedHashMap<PrincipalId, CompletedInboundRotation>()
    /**
     * Replay keys of rotation controls, bounded by the same inboundReplayCacheSize as the envelope
     * replay cache.
     */
    private val rotationReplayKeys = LinkedHashMap<BinaryData, Unit>()
    /**
     * Null when the resolver cannot manage session keys; rotation then cannot be enabled, and
     * resolveInboundKeys falls back to the single shared key.
     */
    internal val sessionResolver = keyResolver as? E2eSessionKeyLifecycleResolver
    internal val rotationConfig = config.sessionRotation
    /**
     * Computed once at construction from delegate.clientId via the clientId getter; delegate is a
     * constructor property, so it is already set here.
     */
    private val localPrincipalId = PrincipalId(clientId.value)

    init {
        // Both replay caches rely on a positive limit. The rotation settings are only checked when
        // rotation is enabled; for example, maxKeyAgeSec 3600 with hardMaxKeyAgeSec 1800 is
        // rejected.
        require(config.inboundReplayCacheSize > 0) { "inboundReplayCacheSize must be > 0" }
        if (rotationConfig.enabled) {
            requireNotNull(sessionResolver) {
                "session rotation requires E2eSessionKeyLifecycleResolver"
            }
            requireNotNull(rotationConfig.signingKey) {
                "session rotation requires local signing key"
            }
            require(rotationConfig.maxKeyAgeSec > 0L) { "session rotation maxKeyAgeSec must be > 0" }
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

    override val clientId: ClientId
        get() = delegate.clientId

    /**
     * Prefixes each trace line with the first eight hex characters of the local principal so that
     * logs from several sessions can be told apart.
     */
    internal fun trace(message: String) {
        ZetrTrace.log("e2e-protected", "me=${localPrincipalId.toHex().take(8)} $message")
    }

    /**
     * A cold flow: each collection collects delegate.incoming anew, through an IncomingCollector
     * built from this session and the downstream collector.
     */
    override val incoming: Flow<DeliveredClientBlock> = flow {
        delegate.incoming.collect(IncomingCollector(this@ProtectedClientSession, this))
    }

    override suspend fun publish(block: ClientBlock): BlockId {
        // Only one recipient per block is accepted, since each envelope is sealed for exactly one
        // principal.
        require(block.recipients.size == 1) { "ProtectedClientSession currently supports point-to-point blocks only" }

        val sender = localPrincipalId
        val recipient = block.recipients.first()
        // Runs before any data is sent, so a rotation init or commit may go out ahead of this
        // block, sealed with the current active key.
        maybeInitiateRotation(recipient)
        if (keyResolver is E2eRoutingResolver) {
            // The route limit depends on the delivery mode: 8 when routes are tried one by one,
            // and 64 when every route receives a copy.
            val maxRoutes = when (config.deliveryMode) {
                E2eDeliveryMode.PREFERRED_WITH_FALLBACK -> 8
                E2eDeliveryMode.FANOUT_ALL -> 64
            }
            // Two attempts: a failure on the first one retries with freshly resolved routes.
            repeat(2) { attempt ->
                val routes = keyResolver.resolveRoutesForOwner(recipient, maxRoutes)
                yield()
                // Empty routes skip the attempt. If neither attempt returns a block, control falls
                // through to direct key resolution below; this includes a failing first attempt
                // followed by an empty second one.
                if (routes.isEmpty()) return@repeat
                try {
                    return when (config.deliveryMode) {
                        E2eDeliveryMode.PREFERRED_WITH_FALLBACK -> publishFallback(block, sender, recipient, routes)
                        E2eDeliveryMode.FANOUT_ALL -> publishFanout(block, sender, recipient, routes)
                    }
                } catch (error: Throwable) {
                    // An error from the first attempt is swallowed so the routes can be resolved
                    // again; only the second attempt's error propagates.
                    if (attempt == 1) throw error
                }
            }
        }
        // Direct path: an advanced resolver supplies full outbound material, while a plain
        // resolver's shared key is wrapped in E2eOutboundKeyMaterial by itself.
        val material = if (keyResolver is E2eAdvancedKeyResolver) keyResolver.resolveForOutbound(recipient)
        else keyResolver.resolveSharedKey(recipient)?.let {
            E2eOutboundKeyMaterial(it)
        }
        // A recipient with no resolvable key fails with IllegalArgumentException rather than
        // sending an unprotected block.
        require(material != null) { "missing E2E key material for recipient $recipient" }
        return publishSingle(block, sender, recipient, material)
    }

    override suspend fun commit(blockId: BlockId) {
        delegate.commit(blockId)
    }

    override suspend fun close() {
        delegate.close()
    }

    private suspend fun publishSingle(
        block: ClientBlock,
        sender: PrincipalId,
        recipientPrincipal: PrincipalId,
        material: E2eOutboundKeyMaterial,
    ): BlockId {
        // Material carrying both a recipient prekey id and a wrapped shared key is refused before
        // anything is sealed.
        require(!(material.recipientPrekeyId != null && material.wrappedSharedKey != null)) {
            "wrappedSharedKey prekey exchange is forbidden; use DH-derived key material only"
        }
        // The claim expiry is in epoch milliseconds and the comparison is strict, so a claim
        // expiring exactly now is already rejected.
        val exp = material.recipientPrekeyClaimExpiresAtMs
        if (exp != null) {
            val now = Clock.System.now().toEpochMilliseconds()
            check(exp > now) { "recipient prekey claim is expired" }
        }
        val payload = E2eEnvelopeCodec.seal(
            plainPayload = block.payload,
            block = block,
            sender = sender,
            recipient = recipientPrincipal,
            sharedKey = material.sharedKey,
            senderEphemeralPublic = material.senderEphemeralPublic,
            recipientPrekeyId = material.recipientPrekeyId,
            recipientPrekeyClaimId = material.recipientPrekeyClaimId,
            wrappedSharedKey = material.wrappedSharedKey,
        )
        // Recipients are replaced with the route's principal, so in fanout each copy goes to a
        // route principal rather than necessarily to the owner named in the original block.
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
        // Only the id of the first successful route is returned; ids from later successes are
        // discarded.
        var firstId: BlockId? = null
        var lastError: Throwable? = null
        for (route in routes) {
            // give other coroutines a chance to run between routes
            yield()
            val result = runCatching {
                publishSingle(block, sender, route.recipientPrincipalId, route.keyMaterial)
            }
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
        // Succeeds if any route succeeded, even when others failed. Only when every route fails is
        // an exception thrown, with the last failure as its cause.
        return firstId ?: throw IllegalStateException("failed to publish to all E2E routes", lastError)
    }

    /**
     * Tries routes in the resolver's order and stops at the first one that publishes.
     */
    private suspend fun publishFallback(block: ClientBlock, sender: PrincipalId, ownerPrincipal: PrincipalId, routes: List<E2eOutboundRoute>): BlockId {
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
        // Reached only when every route failed; each failed route's claim has already been
        // released in the loop.
        throw IllegalStateException("failed to publish with E2E fallback routes", lastError)
    }

    private suspend fun releaseClaimIfNeeded(ownerPrincipal: PrincipalId, route: E2eOutboundRoute) {
        // Only routes that hold a prekey claim need releasing, and errors from the release call
        // are ignored so they cannot mask the publish outcome.
        val claimId = route.keyMaterial.recipientPrekeyClaimId ?: return
        val resolver = keyResolver as? E2eRoutingResolver ?: return
        runCatching { resolver.releaseRouteClaim(ownerPrincipal, claimId) }
    }

    /**
     * Returns true when this envelope was seen before. The key is a hash over a fixed label plus
     * sender, recipient, nonce and MAC, so identical envelopes always map to the same key.
     */
    suspend fun markInboundReplaySeen(envelope: E2eEnvelope): Boolean {
        val key = WireCodec.hash(BinaryData.fromUtf8("zetr:e2e:replay:v1") + envelope.sender.value + envelope.recipient.value + envelope.nonce + envelope.mac)
        return replayLock.withLock {
            if (inboundReplayKeys.containsKey(key)) true else {
                inboundReplayKeys[key] = Unit
                // evict the oldest keys while the cache is over its limit
                while (inboundReplayKeys.size > config.inboundReplayCacheSize) {
                    yield()
                    val first = inboundReplayKeys.keys.firstOrNull() ?: break
                    inboundReplayKeys.remove(first)
                }
                false
            }
        }
    }

    /**
     * With a session resolver, all of its inbound keys for the remote are returned; otherwise a
     * single legacy key is returned, with an id derived from it and generatedAtSec set to 0.
     */
    internal suspend fun resolveInboundKeys(remote: PrincipalId): List<E2eSessionSharedKey> {
        sessionResolver?.let { return it.getInboundSessionKeys(remote) }
        val legacy = keyResolver.resolveSharedKey(remote) ?: return emptyList()
        return listOf(E2eSessionSharedKey(keyId = deriveSessionKeyId(legacy), sharedKey = legacy, generatedAtSec = 0L))
    }

    /**
     * Starts, retries or restarts an outbound rotation for the remote. Stale state is cleaned
     * first, and nothing is sent while the active key is younger than maxKeyAgeSec.
     */
    private suspend fun maybeInitiateRotation(remote: PrincipalId) {
        if (!rotationConfig.enabled) return
        val resolver = sessionResolver ?: return
        val active = resolver.getActiveSessionKey(remote) ?: return
        val now = nowSec()
        cleanupStaleRotationState(now)
        val age = now - active.generatedAtSec
        if (age < rotationConfig.maxKeyAgeSec) return
        // The side with the lower principal id initiates; the other one only once the key is past its hard age limit.
        val initiator = localPrincipalId < remote
        val hardExpired = age >= rotationConfig.hardMaxKeyAgeSec
        // With maxKeyAgeSec 3600 and hardMaxKeyAgeSec 7200, a key aged 4000 is rotated only by the
        // lower-id side; the higher-id side starts its own attempt once the age reaches 7200.
        if (!initiator && !hardExpired) return
        val signer = rotationConfig.signingKey ?: return

        // The lock is held only to decide which message to send; signing and publishing happen
        // after it is released.
        val action = rotationLock.withLock {
            val existing = rotationStateByRemote[remote]
            // A new attempt starts when there is no state for this remote, or when the stored
            // state refers to a key that is no longer active. Each attempt uses a fresh ephemeral
            // key pair and a 16-byte random nonce.
            if (existing == null || existing.oldKeyId != active.keyId) {
                val secret = DecryptingSecretKey.new()
                val nonce = BinaryData.random(16)
                val st = OutboundRotationState(
                    oldKeyId = active.keyId,
                    initNonce = nonce,
                    initSecret = secret,
                    initPublic = BinaryData.of(secret.publicKey.keyBytes),
                    startedAtSec = now,
                    lastSentAtSec = now,
                    retries = 0,
                    phase = RotationPhase.WAITING_FOR_ACK,
                )
                rotationStateByRemote[remote] = st
                return@withLock RotationSendAction.SendInit(st)
            }

            // An attempt that has used up maxRetries, or has run past negotiationTimeoutSec, is
            // dropped and restarted from scratch.
            val expired = existing.retries >= rotationConfig.maxRetries ||
                now - existing.startedAtSec >= rotationConfig.negotiationTimeoutSec
            if (expired) {
                rotationStateByRemote.remove(remote)
                val secret = DecryptingSecretKey.new()
                val nonce = BinaryData.random(16)
                val st = OutboundRotationState(
                    oldKeyId = active.keyId,
                    initNonce = nonce,
                    initSecret = secret,
                    initPublic = BinaryData.of(secret.publicKey.keyBytes),
                    startedAtSec = now,
                    lastSentAtSec = now,
                    retries = 0,
                    phase = RotationPhase.WAITING_FOR_ACK,
                )
                rotationStateByRemote[remote] = st
                return@withLock RotationSendAction.SendInit(st)
            }

            // With retryIntervalSec 10 and lastSentAtSec 100, a check at 105 sends nothing, while
            // one at 110 resends with retries incremented. The phase decides whether the init or
            // the commit is resent.
            val due = now - existing.lastSentAtSec >= rotationConfig.retryIntervalSec
            if (!due) return@withLock RotationSendAction.None
            val next = existing.copy(lastSentAtSec = now, retries = existing.retries + 1)
            rotationStateByRemote[remote] = next
            when (next.phase) {
                RotationPhase.WAITING_FOR_ACK -> RotationSendAction.SendInit(next)
                RotationPhase.WAITING_FOR_CONFIRM -> RotationSendAction.SendCommit(next)
            }
        }

        when (action) {
            RotationSendAction.None -> Unit
            is RotationSendAction.SendInit -> {
                // The signature covers the unsigned form, and the signed message copies the same
                // fields, so the receiver can rebuild the payload and verify it.
                val unsigned = E2eRotateInitUnsigned(
                    from = localPrincipalId,
                    to = remote,
                    oldKeyId = action.state.oldKeyId,
                    initEphemeralPublic = action.state.initPublic,
                    nonce = action.state.initNonce,
                    timestampSec = now,
                )
                val init = E2eRotateInit(
                    from = unsigned.from,
                    to = unsigned.to,
                    oldKeyId = unsigned.oldKeyId,
                    initEphemeralPublic = unsigned.initEphemeralPublic,
                    nonce = unsigned.nonce,
                    timestampSec = unsigned.timestampSec,
                    signature = signRotation(signer, rotateInitPayload(unsigned)),
                )
                // Rotation controls are always sealed with the currently active key, which the
                // receiver checks against oldKeyId.
                publishRotationControl(remote, active, E2eRotationControl(init = init))
            }
            is RotationSendAction.SendCommit -> {
                // A commit can only be resent once the ack fields are stored; without them nothing
                // is sent on this retry.
                val ackPublic = action.state.ackPublic ?: return
                val candidate = action.state.candidateKeyId ?: return
                val unsigned = E2eRotateCommitUnsigned(
                    from = localPrincipalId,
                    to = remote,
                    oldKeyId = action.state.oldKeyId,
                    initEphemeralPublic = action.state.initPublic,
                    ackEphemeralPublic = ackPublic,
                    nonce = action.state.initNonce,
                    candidateKeyId = candidate,
                    timestampSec = now,
                )
                val commit = E2eRotateCommit(
                    from = unsigned.from,
                    to = unsigned.to,
                    oldKeyId = unsigned.oldKeyId,
                    initEphemeralPublic = unsigned.initEphemeralPublic,
                    ackEphemeralPublic = unsigned.ackEphemeralPublic,
                    nonce = unsigned.nonce,
                    candidateKeyId = unsigned.candidateKeyId,
                    timestampSec = unsigned.timestampSec,
                    signature = signRotation(signer, rotateCommitPayload(unsigned)),
                )
                publishRotationControl(remote, active, E2eRotationControl(commit = commit))
            }
        }
    }

    /**
     * Handles a decrypted message that may carry a rotation control. Returns false if the message
     * is not a rotation control (or rotation is not available), true if it was consumed.
     */
    internal suspend fun handleRotationControlInbound(
        sender: PrincipalId,
        plain: BinaryData,
        envelope: E2eEnvelope,
        matched: E2eSessionSharedKey,
    ): Boolean {
        // Returns false only while no rotation control has been decoded. After that it always
        // returns true, even when the control is rejected, so rejected controls are dropped
        // silently.
        if (!rotationConfig.enabled) return false
        val resolver = sessionResolver ?: return false
        yield()
        val control = decodeRotationControl(plain) ?: return false
        yield()
        // The replay check runs before the freshness and signature checks, so a control's key is
        // recorded even if the control is then rejected.
        if (markRotationReplaySeen(control.replayKey())) return true
        val now = nowSec()
        cleanupStaleRotationState(now)
        val maxSkew = rotationConfig.maxClockSkewSec

        val init = control.init
        if (init != null) {
            // Remote side starts a rotation: answer with our ephemeral key
            if (!isFresh(init.timestampSec, now, maxSkew)) return true
            if (init.to != localPrincipalId || init.from != sender) return true
            if (init.oldKeyId != matched.keyId) return true
            yield()
            if (!verifyRotation(sender, rotateInitPayload(init.unsigned()), init.signature)) return true
            yield()
            // The responder makes its own ephemeral pair and derives the candidate key from its
            // secret and the initiator's public key; the initiator mirrors this with the opposite
            // pair.
            val ackSecret = DecryptingSecretKey.new()
            val ackPublic = BinaryData.of(ackSecret.publicKey.keyBytes)
            val candidateKey = deriveRotateSharedKey(
                sender,
                localPrincipalId,
                init.oldKeyId,
                init.initEphemeralPublic,
                ackPublic,
                init.nonce,
                ackSecret.keyBytes,
                init.initEphemeralPublic.toByteArray().asUByteArray()
            )
            yield()
            // A newer init replaces any pending negotiation, and the completed record is cleared
            // so that an old completion cannot answer a commit from this new round.
            rotationLock.withLock {
                inboundPendingByRemote[sender] = InboundRotationPending(
                    init.oldKeyId,
                    init.nonce,
                    candidateKey,
                    deriveSessionKeyId(candidateKey),
                    now
                )
                inboundCompletedByRemote.remove(sender)
            }
            // Rotation is enabled here, and the init block requires a signing key in that case, so
            // this early return is not taken in practice.
            val signingKey = rotationConfig.signingKey ?: return true
            val unsigned = E2eRotateAckUnsigned(
                localPrincipalId,
                sender,
                init.oldKeyId,
                init.initEphemeralPublic,
                ackPublic,
                init.nonce,
                now
            )
            val ack = E2eRotateAck(
                unsigned.from,
                unsigned.to,
                unsigned.oldKeyId,
                unsigned.initEphemeralPublic,
                unsigned.ackEphemeralPublic,
                unsigned.nonce,
                unsigned.timestampSec,
                signRotation(signingKey, rotateAckPayload(unsigned))
            )
            yield()
            publishRotationControl(sender, matched, E2eRotationControl(ack = ack))
            return true
        }

        val ack = control.ack
        if (ack != null) {
            // Answer to our init: derive the candidate key and commit to it
            if (!isFresh(ack.timestampSec, now, maxSkew)) return true
            if (ack.to != localPrincipalId || ack.from != sender) return true
            yield()
            if (!verifyRotation(sender, rotateAckPayload(ack.unsigned()), ack.signature)) return true
            yield()
            // Only an ack for the current attempt is accepted: the old key id, the nonce and the
            // init public key must all match the stored state.
            val state = rotationLock.withLock { rotationStateByRemote[sender] } ?: return true
            if (state.oldKeyId != ack.oldKeyId) return true
            if (state.initNonce != ack.nonce) return true
            if (state.initPublic != ack.initEphemeralPublic) return true
            // The initiator combines its stored init secret with the ack's public key, which
            // should yield the same candidate key that the responder derived.
            val candidateKey = deriveRotateSharedKey(
                sender,
                localPrincipalId,
                ack.oldKeyId,
                ack.initEphemeralPublic,
                ack.ackEphemeralPublic,
                ack.nonce,
                state.initSecret.keyBytes,
                ack.ackEphemeralPublic.toByteArray().asUByteArray()
            )
            yield()
            val candidateKeyId = deriveSessionKeyId(candidateKey)
            // Moving to WAITING_FOR_CONFIRM with retries reset makes later retries in
            // maybeInitiateRotation resend the commit instead of the init.
            rotationLock.withLock {
                rotationStateByRemote[sender] = state.copy(
                    lastSentAtSec = now,
                    retries = 0,
                    phase = RotationPhase.WAITING_FOR_CONFIRM,
                    ackPublic = ack.ackEphemeralPublic,
                    candidateKey = candidateKey,
                    candidateKeyId = candidateKeyId
                )
            }
            val signingKey = rotationConfig.signingKey ?: return true
            val unsigned = E2eRotateCommitUnsigned(
                localPrincipalId,
                sender,
                ack.oldKeyId,
                ack.initEphemeralPublic,
                ack.ackEphemeralPublic,
                ack.nonce,
                candidateKeyId,
                now
            )
            val commit = E2eRotateCommit(
                unsigned.from,
                unsigned.to,
                unsigned.oldKeyId,
                unsigned.initEphemeralPublic,
                unsigned.ackEphemeralPublic,
                unsigned.nonce,
                unsigned.candidateKeyId,
                unsigned.timestampSec,
                signRotation(signingKey, rotateCommitPayload(unsigned))
            )
            yield()
            publishRotationControl(sender, matched, E2eRotationControl(commit = commit))
            return true
        }

        val commit = control.commit
        if (commit != null) {
            // Remote side committed to the candidate key: install it and confirm
            if (!isFresh(commit.timestampSec, now, maxSkew)) return true
            if (commit.to != localPrincipalId || commit.from != sender) return true
            yield()
            if (!verifyRotation(sender, rotateCommitPayload(commit.unsigned()), commit.signature)) return true
            yield()
            // A commit matching a completed rotation is a duplicate: only the confirm is resent,
            // and the key is not installed again.
            val completed = rotationLock.withLock { inboundCompletedByRemote[sender] }
            if (completed != null && completed.oldKeyId == commit.oldKeyId
                && completed.nonce == commit.nonce
                && completed.candidateKeyId == commit.candidateKeyId
            ) {
                // the commit was already handled: only send the confirmation again
                val signingKey = rotationConfig.signingKey ?: return true
                val unsigned = E2eRotateConfirmUnsigned(
                    localPrincipalId,
                    sender,
                    commit.oldKeyId,
                    commit.nonce,
                    commit.candidateKeyId,
                    now
                )
                val confirm = E2eRotateConfirm(
                    unsigned.from,
                    unsigned.to,
                    unsigned.oldKeyId,
                    unsigned.nonce,
                    unsigned.candidateKeyId,
                    unsigned.timestampSec,
                    signRotation(signingKey, rotateConfirmPayload(unsigned))
                )
                yield()
                publishRotationControl(sender, matched, E2eRotationControl(confirm = confirm))
                return true
            }
            // The commit must match the pending negotiation on old key id, nonce and candidate key
            // id before anything is installed.
            val pending = rotationLock.withLock { inboundPendingByRemote[sender] } ?: return true
            if (pending.oldKeyId != commit.oldKeyId) return true
            if (pending.nonce != commit.nonce) return true
            if (pending.candidateKeyId != commit.candidateKeyId) return true
            // The new key becomes known with its generation time set to now, and the old key is
            // kept until now plus oldKeyRetainSec.
            resolver.installNegotiatedSessionKey(
                sender,
                pending.candidateKey,
                now,
                now + rotationConfig.oldKeyRetainSec
            )
            rotationLock.withLock {
                inboundPendingByRemote.remove(sender)
                inboundCompletedByRemote[sender] = CompletedInboundRotation(
                    commit.oldKeyId,
                    commit.nonce,
                    commit.candidateKeyId,
                    now
                )
            }
            val signingKey = rotationConfig.signingKey ?: return true
            val unsigned = E2eRotateConfirmUnsigned(
                localPrincipalId,
                sender,
                commit.oldKeyId,
                commit.nonce,
                commit.candidateKeyId,
                now
            )
            val confirm = E2eRotateConfirm(
                unsigned.from,
                unsigned.to,
                unsigned.oldKeyId,
                unsigned.nonce,
                unsigned.candidateKeyId,
                unsigned.timestampSec,
                signRotation(signingKey, rotateConfirmPayload(unsigned))
            )
            yield()
            publishRotationControl(sender, matched, E2eRotationControl(confirm = confirm))
            return true
        }

        val confirm = control.confirm
        if (confirm != null) {
            // Remote side confirmed our commit: install the candidate key and finish the rotation
            if (!isFresh(confirm.timestampSec, now, maxSkew)) return true
            if (confirm.to != localPrincipalId || confirm.from != sender) return true
            yield()
            if (!verifyRotation(sender, rotateConfirmPayload(confirm.unsigned()), confirm.signature)) return true
            yield()
            // The confirm must match the stored old key id and nonce, and must name the candidate
            // key this side derived; only then is the key installed.
            val state = rotationLock.withLock { rotationStateByRemote[sender] } ?: return true
            if (state.oldKeyId != confirm.oldKeyId) return true
            if (state.initNonce != confirm.nonce) return true
            val candidateKey = state.candidateKey ?: return true
            if (confirm.candidateKeyId != state.candidateKeyId) return true
            resolver.installNegotiatedSessionKey(
                sender,
                candidateKey,
                now,
                now + rotationConfig.oldKeyRetainSec
            )
            // Removing the state ends this negotiation for the remote.
            rotationLock.withLock { rotationStateByRemote.remove(sender) }
        }
        // A control with none of the four message kinds set is also treated as consumed.
        return true
    }

    /**
     * Pending and completed records expire after negotiationTimeoutSec. Outbound state is removed
     * only when it has both timed out and used up maxRetries; with a timeout of 60, a
     * 70-second-old attempt with fewer retries stays.
     */
    private suspend fun cleanupStaleRotationState(nowSec: Long) {
        rotationLock.withLock {
            inboundPendingByRemote.entries.removeAll { (_, pending) ->
                nowSec - pending.createdAtSec >= rotationConfig.negotiationTimeoutSec
            }
            inboundCompletedByRemote.entries.removeAll { (_, completed) ->
                nowSec - completed.completedAtSec >= rotationConfig.negotiationTimeoutSec
            }
            rotationStateByRemote.entries.removeAll { (_, state) ->
                nowSec - state.startedAtSec >= rotationConfig.negotiationTimeoutSec && state.retries >= rotationConfig.maxRetries
            }
        }
    }

    private suspend fun publishRotationControl(
        remote: PrincipalId,
        using: E2eSessionSharedKey,
        control: E2eRotationControl
    ) {
        val payload = encodeRotationControl(control)
        yield()
        // Control blocks are addressed to the remote on the dedicated rotation ports, so they can
        // be told apart from data blocks.
        val controlBlock = ClientBlock(
            from = localPrincipalId,
            fromPort = E2E_ROTATION_CONTROL_FROM_PORT.toUShort(),
            port = E2E_ROTATION_CONTROL_PORT.toUShort(),
            recipients = listOf(remote),
            payload = payload
        )
        // The control payload is sealed with the key passed in, which is the active or matched key
        // rather than the candidate.
        val encrypted = E2eEnvelopeCodec.seal(payload, controlBlock, localPrincipalId, remote, using.sharedKey)
        yield()
        // publishing failures are ignored: the control message is best effort
        runCatching { delegate.publish(controlBlock.copy(payload = encrypted)) }
    }

    /**
     * Returns true for an already seen control key; new keys are stored and the oldest are evicted
     * beyond inboundReplayCacheSize, all under rotationLock.
     */
    private suspend fun markRotationReplaySeen(replayKey: BinaryData): Boolean {
        rotationLock.withLock {
            if (rotationReplayKeys.containsKey(replayKey)) return true
            rotationReplayKeys[replayKey] = Unit
            // drop the oldest keys while the cache is over its limit
            while (rotationReplayKeys.size > config.inboundReplayCacheSize) {
                yield()
                val first = rotationReplayKeys.keys.firstOrNull() ?: break
                rotationReplayKeys.remove(first)
            }
            return false
        }
    }
}
