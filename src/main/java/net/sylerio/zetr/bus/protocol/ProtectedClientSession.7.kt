package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

internal class ProtectedClientSession(
    private val delegate: ClientSession,
    private val localPrincipalId: BinaryData,
    private val registry: KeyRegistry,
    private val keyProvider: KeyProvider,
    private val config: E2eProtectionConfig,
    private val rotationConfig: E2eSessionRotationConfig,
    private val removeOnTombstone: Boolean = false
) : ClientSession {
    private data class OutboundRotationState(
        val newKeyHash: BinaryData,
        val newSharedSecret: BinaryData,
        val proposeCounter: ULong,
        val startedAtSec: Long,
        var retries: Int = 0
    )

    private data class InboundRotationPending(
        val newKeyHash: BinaryData,
        val newSharedSecret: BinaryData,
        val proposeCounter: ULong,
        val createdAtSec: Long
    )

    private data class CompletedInboundRotation(
        val oldKeyHash: BinaryData,
        val newKeyHash: BinaryData,
        val proposeCounter: ULong,
        val completedAtSec: Long
    )

    private val rotationLock = Mutex()
    private val rotationStateByRemote = linkedMapOf<PrincipalId, OutboundRotationState>()
    private val inboundPendingByRemote = linkedMapOf<PrincipalId, InboundRotationPending>()
    private val inboundCompletedByRemote = linkedMapOf<PrincipalId, CompletedInboundRotation>()
    private val rotationReplayKeys = linkedMapOf<BinaryData, Unit>()

    private suspend fun cleanupStaleRotationState(nowSec: Long) {
        rotationLock.withLock {
            // An entry whose age equals the timeout already counts as stale: created at 100 with a
            // 30-second timeout, it is removed at 130.
            inboundPendingByRemote.entries.removeAll { (_, pending) ->
                nowSec - pending.createdAtSec >= rotationConfig.negotiationTimeoutSec
            }
            inboundCompletedByRemote.entries.removeAll { (_, completed) ->
                nowSec - completed.completedAtSec >= rotationConfig.negotiationTimeoutSec
            }
            // Outbound state is dropped only when it has both timed out and used up its retries; a
            // timed-out rotation with retries left is kept.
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
        val secureBlock = ClientBlock(
            localPrincipalId = localPrincipalId,
            type = -3,
            label = -2,
            recipients = listOf(remote),
            content = payload
        )
        // The block passed to seal still carries the plaintext payload; the published copy swaps
        // in the encrypted content and keeps every other field.
        val encrypted = E2eEnvelopeCodec.seal(payload, secureBlock, localPrincipalId, remote, using.sharedKey)
        yield()
        // publishing failures are ignored: the control message is best effort
        runCatching { delegate.publish(secureBlock.copy(content = encrypted)) }
    }

    /**
     * Returns true when the key was already recorded, so the caller can treat the control as a
     * replay; otherwise records it and returns false, with the check and insert under one lock.
     */
    private suspend fun markRotationReplaySeen(replayKey: BinaryData): Boolean {
        rotationLock.withLock {
            if (rotationReplayKeys.containsKey(replayKey)) return true
            rotationReplayKeys[replayKey] = Unit
            // drop the oldest keys while the cache is over its limit
            while (rotationReplayKeys.size > config.inboundReplayCacheSize) {
                yield()
                // The linked map keeps insertion order, so the first key is the oldest one added
                // and eviction is first-in, first-out.
                val first = rotationReplayKeys.keys.firstOrNull() ?: break
                rotationReplayKeys.remove(first)
            }
            return false
        }
    }

}
