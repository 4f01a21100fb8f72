/*
 * Suspending server callbacks for publish and commit, each returning a nullable WireError.
 */
package net.sylerio.zetr.bus.protocol

interface C2nServerHandler {
    suspend fun onPublish(block: C2nPresentedClientBlock): WireError?
    suspend fun onCommit(blockId: BlockId): WireError?
}
