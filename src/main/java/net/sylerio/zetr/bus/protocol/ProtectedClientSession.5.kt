package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.DecryptingSecretKey

class ProtectedClientSession internal constructor(
    private val topic: Topic,
    private val bus: Bus,
    private val cardResolver: CardResolver?,
    private val keyResolver: E2eSharedKeyResolver,
    private val sessionResolver: E2eSessionKeyLifecycleResolver?,
    private val rotationConfig: E2eSessionRotationConfig,
    private val localPrincipalId: PrincipalId,
    private val localCard: AgreementSecretKey?,
    private val artConfig: ArtConfig = ArtConfig.MagicOnly,
    private val messageVerifier: MessageVerificationPort,
) : ClientSession {

    private val rotationLock = Mutex()
    private val rotationStateByRemote = mutableMapOf<PrincipalId, OutboundRotationState>()

    private suspend fun resolveInboundKeys(remote: PrincipalId): List<E2eSessionSharedKey> {
        // The lifecycle resolver, when present, takes precedence; with neither source the result
        // is an empty list.
        sessionResolver?.let { return it.getInboundSessionKeys(remote) }
        val legacy = keyResolver.resolveSharedKey(remote) ?: return emptyList()
        // Without a lifecycle resolver, the single shared key is wrapped with an id derived from
        // it and generatedAtSec 0.
        return listOf(E2eSessionSharedKey(keyId = deriveSessionKeyId(legacy), key = legacy, generatedAtSec = 0L))
    }

    private suspend fun maybeInitiateRotation(remote: PrincipalId) {
        if (!rotationConfig.enabled) return
        val resolver = sessionResolver ?: return
        val active = resolver.getActiveSessionKey(remote) ?: return
        val now = nowSec()
        cleanupStaleRotationState(now)
        // For example, a key generated at 1000 gives age 3600 at now = 4600.
        val age = now - active.generatedAtSec
        if (age < rotationConfig.maxKeyAgeSec) return
        // The side with the lower principal id initiates; the other one only once the key is past its hard age limit.
        val initiator = localPrincipalId < remote
        val hardExpired = age >= rotationConfig.hardMaxKeyAgeSec
        if (!initiator && !hardExpired) return
        val signer = rotationConfig.signingKey ?: return

        // Only the state decision runs under the lock; signing and publishing happen after it is
        // released, so a slow publish does not block other callers.
        val action = rotationLock.withLock {
            val existing = rotationStateByRemote[remote]
            // A new negotiation starts when none exists or the recorded one was for an older
            // active key; the stale entry is overwritten with a fresh ephemeral secret and nonce.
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

            // A negotiation is abandoned after maxRetries resends or negotiationTimeoutSec since
            // it started, and restarts from scratch with retries back at zero.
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

            // Resends are throttled to one per retryIntervalSec; each counts toward maxRetries,
            // and the phase decides whether the init or the commit is repeated.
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
                val unsigned = E2eRotateInitUnsigned(
                    from = localPrincipalId,
                    to = remote,
                    oldKeyId = action.state.oldKeyId,
                    initEphemeralPublic = action.state.initPublic,
                    nonce = action.state.initNonce,
                    timestampSec = now,
                )
                // The signature covers exactly the unsigned fields copied here, so sent values
                // must match them.
                val init = E2eRotateInit(
                    from = unsigned.from,
                    to = unsigned.to,
                    oldKeyId = unsigned.oldKeyId,
                    initEphemeralPublic = unsigned.initEphemeralPublic,
                    nonce = unsigned.nonce,
                    timestampSec = unsigned.timestampSec,
                    signature = signRotation(signer, rotateInitPayload(unsigned)),
                )
                publishRotationControl(remote, active, E2eRotationControl(init = init))
            }
            is RotationSendAction.SendCommit -> {
                // A commit needs the peer's ack key and the candidate id; if either is absent
                // nothing is sent, though the retry count was already raised.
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
}
