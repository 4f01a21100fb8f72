package net.sylerio.zetr.rpc

import kotlin.time.Duration.Companion.minutes
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Typed client facade for pull-block RPC over one bus session.
 *
 * The client owns its RPC client on [PullBlockPorts.PULL_BLOCK_RPC].
 *
 * @param clientSession client-side bus session.
 * @param remoteId expected server principal.
 * @param config RPC client configuration for this pull-block client.
 */
class PullBlockClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-pull-block")),
    config: RpcClientConfig = RpcClientConfig(5.minutes)
) {
    /**
     * Created once at construction on a fixed port and remote principal; every call on this client
     * shares it.
     */
    private val rpc = RpcClient(
        clientSession,
        remoteId,
        PullBlockPorts.PULL_BLOCK_RPC,
        config
    )

    /**
     * Uploads a block through the pull-block upload RPC.
     *
     * @param request upload request for the block.
     * @return typed upload result for the submitted block.
     */
    suspend fun uploadBlock(request: PullBlockUploadRequest): PullBlockUploadResult {
        return rpc.exec(PullBlockRpc.upload, request)
    }

    /**
     * Fetches a block payload by block id.
     *
     * @param blockId requested block id.
     * @return the payload of the fetch result.
     */
    suspend fun fetchBlock(blockId: BinaryData): BinaryData {
        // Only the payload is returned; the other fields of the fetch result are dropped.
        return rpc.exec(PullBlockRpc.fetch, PullBlockFetchRequest(blockId)).payload
    }

    /**
     * Closes the owned RPC client.
     */
    suspend fun close() {
        // Closes the RPC client built above; the session passed in is not closed here.
        rpc.close()
    }
}
