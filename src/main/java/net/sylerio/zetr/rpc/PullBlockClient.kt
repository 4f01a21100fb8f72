package net.sylerio.zetr.rpc

import kotlin.math.min
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.yield
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.PullBlockMeta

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
    suspend fun fetchBlock(blockId: BinaryData): BinaryData? {
        // Only the payload is returned; the other fields of the fetch result are dropped.
        return rpc.exec(PullBlockRpc.fetch, PullBlockFetchRequest(blockId)).payload
    }

    suspend fun uploadFileAsPullBlocks(
        plainData: ByteArray,
        recipientIds: List<BinaryData>,
        ttlMs: Long,
        blockSize: Int = PULL_BLOCK_SIZE,
        onProgress: (Float) -> Unit = {},
    ): PullBlockMeta {
        // A fresh random key per upload keeps the index-derived nonces from repeating under one key.
        val key = BinaryData.random(32)
        val symmetricKey = SymmetricKey(key.toByteArray().asUByteArray())
        // Ceiling division: 2.5 MiB at 1 MiB blocks gives 3 blocks; empty data gives 0 blocks and no
        // uploads.
        val totalBlocks = (plainData.size + blockSize - 1) / blockSize
        val blockIds = mutableListOf<BinaryData>()

        for (i in 0 until totalBlocks) {
            // Yielding between blocks lets other coroutines run and lets cancellation stop the upload.
            yield()
            val start = i * blockSize
            val end = min(start + blockSize, plainData.size)
            val plainBlock = plainData.copyOfRange(start, end)
            val nonce = derivePullBlockNonce(key, i)
            val encryptedBlock = symmetricKey.encryptWithNonce(
                plainBlock.asUByteArray(),
                nonce.toByteArray().asUByteArray()
            )
            yield()
            val blockData = BinaryData.of(encryptedBlock)
            // The id hashes the ciphertext, not the plaintext.
            val blockId = contentId(blockData)
            val response = uploadBlock(PullBlockUploadRequest(blockId, blockData, recipientIds, ttlMs))
            // Failing here leaves earlier blocks on the server and returns no metadata.
            if (!response.accepted) {
                error("Server rejected pull block $i: ${response.reason}")
            }
            blockIds += blockId
            onProgress((i + 1).toFloat() / totalBlocks)
        }

        return PullBlockMeta(key, blockIds, plainData.size.toLong())
    }

    /**
     * Closes the owned RPC client.
     */
    suspend fun close() {
        // Closes the RPC client built above; the session passed in is not closed here.
        rpc.close()
    }
}

private const val PULL_BLOCK_SIZE = 1024 * 1024

fun decryptPullBlocks(key: BinaryData, blockPayloads: List<ByteArray>): ByteArray {
    val symmetricKey = SymmetricKey(key.toByteArray().asUByteArray())
    val plainData = mutableListOf<Byte>()
    // Nonces come from the key and the list position, so payloads must be passed in upload order;
    // a reordered or missing block decrypts under the wrong nonce.
    blockPayloads.forEachIndexed { index, encryptedBlock ->
        val nonce = derivePullBlockNonce(key, index)
        val plainBlock = symmetricKey.decryptWithNonce(
            encryptedBlock.asUByteArray(),
            nonce.toByteArray().asUByteArray()
        )
        plainData += plainBlock.asByteArray().toList()
    }
    return plainData.toByteArray()
}

suspend fun decryptPullBlocksCooperative(key: BinaryData, blockPayloads: List<ByteArray>): ByteArray {
    val symmetricKey = SymmetricKey(key.toByteArray().asUByteArray())
    val plainData = ArrayList<Byte>(blockPayloads.sumOf { it.size })
    blockPayloads.forEachIndexed { index, encryptedBlock ->
        yield()
        val nonce = derivePullBlockNonce(key, index)
        val plainBlock = symmetricKey.decryptWithNonce(
            encryptedBlock.asUByteArray(),
            nonce.toByteArray().asUByteArray()
        )
        yield()
        plainData += plainBlock.asByteArray().toList()
    }
    return plainData.toByteArray()
}

// Per-block nonce: blake2b over the key and the block index, truncated to the cipher's nonce length.
private fun derivePullBlockNonce(key: BinaryData, blockIndex: Int): BinaryData =
    BinaryData.of(
        blake2b(
            (
                "zetr:pullblock:v1|".encodeToByteArray() +
                    key.toByteArray() +
                    "|".encodeToByteArray() +
                    blockIndex.toBigEndianBytes()
                ).asUByteArray()
        ).copyOfRange(0, SymmetricKey.nonceLength)
    )

private fun contentId(data: BinaryData): BinaryData = BinaryData.of(blake2b(data.toByteArray().asUByteArray()))

private fun Int.toBigEndianBytes(): ByteArray =
    ByteArray(4) { index -> (this ushr (24 - index * 8)).toByte() }
