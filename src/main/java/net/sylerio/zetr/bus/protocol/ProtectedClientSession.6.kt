package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.sylerio.crypto2.DecryptingSecretKey

// This file shows part of the ProtectedClientSession class: the inbound handling of rotation control
// messages, which checks each step of a key rotation and answers or installs the negotiated key.
// Members used here but declared in other parts of the class:
//   private suspend fun cleanupStaleRotationState(nowSec: Long)
//   private suspend fun publishRotationControl(remote: PrincipalId, using: E2eSessionSharedKey, control: E2eRotationControl)
//   private suspend fun markRotationReplaySeen(replayKey: BinaryData): Boolean
@OptIn(ExperimentalUnsignedTypes::class)
class ProtectedClientSession(
    val transport: ClientTransport,
    val clientPrincipal: ClientPrincipal,
    val visibleIdentity: ClientId? = null,
    override val maxBlobSize: Int = 1024 * 1024,
    override val maxSubscriptionSize: Int = 200,
    private val hookHost: ClientId? = null,
    sessionResolver: E2eSessionKeyLifecycleResolver? = null,
    private val rotationConfig: E2eSessionRotationConfig = E2eSessionRotationConfig(),
) : ClientSession {

    private val localPrincipalId: PrincipalId = clientPrincipal.principalId
    private val sessionResolver: E2eSessionKeyLifecycleResolver? = sessionResolver
    private val rotationLock = Mutex()
    private val rotationStateByRemote = LinkedHashMap<PrincipalId, OutboundRotationState>()
    private val inboundPendingByRemote = LinkedHashMap<PrincipalId, InboundRotationPending>()
    private val inboundCompletedByRemote = LinkedHashMap<PrincipalId, CompletedInboundRotation>()

    /**
     * Handles a decrypted message that may carry a rotation control. Returns false if the message
     * is not a rotation control (or rotation is not available), true if it was consumed.
     */
    private suspend fun handleRotationControlInbound(
        sender: PrincipalId,
        plain: BinaryData,
        envelope: E2eEnvelope,
        matched: E2eSessionSharedKey,
    ): Boolean {
        if (!rotationConfig.enabled) return false
        val resolver = sessionResolver ?: return false
        yield()
        val control = decodeRotationControl(plain) ?: return false
        yield()
        // A replayed control is reported as consumed, so it is dropped instead of being passed on
        // as application data.
        if (markRotationReplaySeen(replayKey(control))) return true
        val now = nowSec()
        // Stale rotation state is cleared before any lookup below, so an expired pending or
        // outbound entry can never be matched.
        cleanupStaleRotationState(now)
        val maxSkew = rotationConfig.maxClockSkewSec

        // Only the first non-null of init, ack, commit and confirm is handled, in that order.
        // Every rejected check still returns true, so a bad control is swallowed rather than
        // delivered.
        val init = control.init
        if (init != null) {
            // Remote side starts a rotation: answer with our ephemeral key
            if (!isFresh(init.timestampSec, now, maxSkew)) return true
            if (init.to != localPrincipalId || init.from != sender) return true
            // The rotation must start from the key this message was actually decrypted with, so
            // both sides rotate away from the same key.
            if (init.oldKeyId != matched.keyId) return true
            yield()
            if (!verifyRotation(sender, rotateInitPayload(init.unsigned()), init.signature)) return true
            yield()
            val ackSecret = DecryptingSecretKey.new()
            val ackPublic = BinaryData.of(ackSecret.publicKey.keyBytes)
            // Our fresh ephemeral secret is paired with the initiator's ephemeral public. The ack
            // branch pairs the initiator's stored secret with this ack public.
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
            // The lock guards only the map updates and is never held across signing, derivation or
            // publishing.
            rotationLock.withLock {
                inboundPendingByRemote[sender] = InboundRotationPending(
                    init.oldKeyId,
                    init.nonce,
                    candidateKey,
                    deriveSessionKeyId(candidateKey),
                    now
                )
                // A new init drops the record of the previous completed rotation, so a later
                // commit cannot be answered with a confirm for the old one.
                inboundCompletedByRemote.remove(sender)
            }
            // Without a signing key the pending entry is still stored, but no ack is sent.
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
            val state = rotationLock.withLock { rotationStateByRemote[sender] } ?: return true
            // The ack must echo the old key id, nonce and initiator public of our own outstanding
            // init. Otherwise an ack for another rotation could yield a key.
            if (state.oldKeyId != ack.oldKeyId) return true
            if (state.initNonce != ack.nonce) return true
            if (state.initPublic != ack.initEphemeralPublic) return true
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
            rotationLock.withLock {
                val ackEphemeralPublic = ack.ackEphemeralPublic
                // The attempt counter resets because the rotation now waits on a different peer
                // step, the confirm.
                rotationStateByRemote[sender] = state.copy(
                    updatedAtSec = now,
                    attempts = 0,
                    phase = RotationPhase.WAITING_FOR_CONFIRM,
                    ackEphemeralPublic = ackEphemeralPublic,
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
            // The completed record is checked before the pending one. A commit for a rotation
            // already installed finds no pending entry, and here it only gets its confirm again.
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
            val pending = rotationLock.withLock { inboundPendingByRemote[sender] } ?: return true
            if (pending.oldKeyId != commit.oldKeyId) return true
            if (pending.nonce != commit.nonce) return true
            if (pending.candidateKeyId != commit.candidateKeyId) return true
            // The key is installed before pending moves to completed. If installation throws, the
            // pending entry stays for a retry. The old key stays valid until now plus
            // oldKeyRetainSec; for example, now 1000 and retain 300 give 1300.
            resolver.installNegotiatedSessionKey(
                sender,
                pending.candidateKey,
                now,
                now + rotationConfig.oldKeyRetainSec
            )
            // Removing pending and recording completed under one lock leaves no moment where a
            // concurrent commit sees neither.
            rotationLock.withLock {
                inboundPendingByRemote.remove(sender)
                inboundCompletedByRemote[sender] = CompletedInboundRotation(
                    commit.oldKeyId,
                    commit.nonce,
                    commit.candidateKeyId,
                    now
                )
            }
            // The new key is already installed at this point. Without a signing key only the
            // confirm is skipped.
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
            val state = rotationLock.withLock { rotationStateByRemote[sender] } ?: return true
            if (state.oldKeyId != confirm.oldKeyId) return true
            if (state.initNonce != confirm.nonce) return true
            // A confirm that arrives before our ack step has produced a candidate key is ignored.
            val candidateKey = state.candidateKey ?: return true
            if (confirm.candidateKeyId != state.candidateKeyId) return true
            resolver.installNegotiatedSessionKey(
                sender,
                candidateKey,
                now,
                now + rotationConfig.oldKeyRetainSec
            )
            // Dropping the outbound state ends the rotation, and any later confirm for it finds
            // nothing and is ignored.
            rotationLock.withLock { rotationStateByRemote.remove(sender) }
        }
        return true
    }
}
