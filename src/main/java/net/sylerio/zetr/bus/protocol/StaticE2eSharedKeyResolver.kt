/*
 * Resolves end-to-end shared keys from a fixed map, returning null for unknown remotes.
 */
package net.sylerio.zetr.bus.protocol

class StaticE2eSharedKeyResolver(
    private val keysByRemote: Map<PrincipalId, BinaryData>,
) : E2eSharedKeyResolver {
    override suspend fun resolveSharedKey(remote: PrincipalId): BinaryData? =
        keysByRemote[remote]
}
