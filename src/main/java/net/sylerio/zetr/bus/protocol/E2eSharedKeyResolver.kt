package net.sylerio.zetr.bus.protocol

/**
 * Gives the shared E2E key for a remote principal, or null when none is known.
 */
interface E2eSharedKeyResolver {
    suspend fun resolveSharedKey(remote: PrincipalId): BinaryData?
}
