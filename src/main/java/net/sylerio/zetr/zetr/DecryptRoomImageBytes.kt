package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.decryptPullBlocksCooperative

import selnero.PullBlockMeta

/** Decrypts a pull-blocks attachment into image bytes. [blockPayloads] holds one payload per block. */
internal suspend fun decryptRoomImageBytes(
    pullBlockMeta: PullBlockMeta,
    blockPayloads: List<BinaryData>,
): ByteArray {
    // The single key from pullBlockMeta decrypts every block, and payloads keep their list order.
    return decryptPullBlocksCooperative(pullBlockMeta.key, blockPayloads.map { it.toByteArray() })
}
