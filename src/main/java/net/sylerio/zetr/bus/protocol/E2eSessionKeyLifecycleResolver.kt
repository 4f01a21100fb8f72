package net.sylerio.zetr.bus.protocol

/**
 * Per-remote session keys with a lifecycle: one active key for sending, older keys kept for
 * inbound until their retention ends, and installation of keys negotiated by rotation.
 */
interface E2eSessionKeyLifecycleResolver {
    suspend fun getActiveSessionKey(remote: PrincipalId): E2eSessionSharedKey?

    /** The active key first, then the retained older ones. */
    suspend fun getInboundSessionKeys(remote: PrincipalId): List<E2eSessionSharedKey>

    /** Makes [sharedKey] the active key; the previous one stays inbound-only until [retainPreviousUntilSec]. */
    suspend fun installNegotiatedSessionKey(
        remote: PrincipalId,
        sharedKey: BinaryData,
        generatedAtSec: Long,
        retainPreviousUntilSec: Long?,
    ): E2eSessionSharedKey
}
