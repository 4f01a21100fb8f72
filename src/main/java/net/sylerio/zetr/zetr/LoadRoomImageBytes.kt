/*
 * Fetches each block listed in the pull-block metadata in order, then decrypts them together on
 * the default dispatcher into image bytes; a missing block or any other error is logged and yields
 * null, while cancellation still propagates.
 */
package net.sylerio.zetr.zetr

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.PullBlockClient
import net.sylerio.zetr.trace.ZetrTrace
import selnero.PullBlockMeta

internal suspend fun loadRoomImageBytes(
    pullBlockMeta: PullBlockMeta,
    pullBlockClient: PullBlockClient,
): ByteArray? =
    try {
        // Blocks are fetched one after another, and a single missing block aborts the whole load.
        val blocks: List<BinaryData> = pullBlockMeta.blockIds.map { blockId ->
            pullBlockClient.fetchBlock(blockId)
                ?: throw IllegalStateException("block not found: ${blockId.toHex().take(8)}")
        }
        withContext(Dispatchers.Default) {
            decryptRoomImageBytes(pullBlockMeta, blocks)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        ZetrTrace.log("pull-block-preview", "download-failed error=${error.message}")
        null
    }
