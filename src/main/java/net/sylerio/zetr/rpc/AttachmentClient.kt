/*
 * Splits a byte array into fixed-size chunks, encrypts each under one random 32-byte key with a
 * nonce derived from that key and the chunk index, and uploads the chunks one at a time over an
 * RPC client. Download fetches chunks in index order, derives the same nonces, decrypts, and
 * writes each plaintext into a buffer sized from the reference. The AttachmentRef returned by
 * upload carries the id, key, size and chunk count that download depends on. Calls to yield
 * between steps let other coroutines run during long transfers.
 */
package net.sylerio.zetr.rpc

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.yield
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.AttachmentPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.trace.ZetrTrace
import selnero.AttachmentRef

@OptIn(ExperimentalUnsignedTypes::class)
class AttachmentClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-attachment")),
    config: RpcClientConfig = RpcClientConfig(2.toDuration(DurationUnit.MINUTES)),
    private val chunkSize: Int = 256 * 1024
) {
    private val rpc = RpcClient(
        clientSession,
        remoteId,
        AttachmentPorts.ATTACHMENT_RPC,
        config,
    )

    suspend fun uploadAttachment(
        plainData: ByteArray,
        debugName: String = "",
        onProgress: (Float) -> Unit = {}
    ): AttachmentRef {
        val symmetricKey = BinaryData.random(32)
        // Ceiling division: 600 KiB with 256 KiB chunks gives 3, and empty data gives 0, so no RPC
        // is sent and onProgress is never called.
        val chunkCount = (plainData.size + chunkSize - 1) / chunkSize
        val attachmentId = BinaryData.random(16)

        val idHex = attachmentId.toHex().take(8)
        ZetrTrace.log(
            "attachment-upload",
            "start name=$debugName size=${plainData.size} chunks=$chunkCount id=$idHex"
        )

        for (i in 0 until chunkCount) {
            yield()
            val start = i * chunkSize
            // Only the last chunk can be shorter: for 600 KiB its range is 512 KiB to 600 KiB,
            // which is 88 KiB.
            val end = minOf(start + chunkSize, plainData.size)
            val plainChunk = plainData.copyOfRange(start, end)
            // The nonce depends on both the key and the index, so each chunk under this key gets
            // its own nonce, and download can derive it again without storing it.
            val nonce = deriveChunkNonce(symmetricKey, i)
            val encryptedChunk = SymmetricKey(symmetricKey.toByteArray().asUByteArray())
                .encryptWithNonce(plainChunk.asUByteArray(), nonce.toByteArray().asUByteArray(), null)
            yield()

            val ack = rpc.exec(
                AttachmentRpc.uploadChunk,
                AttachmentChunkUploadRequest(
                    attachmentId,
                    i,
                    chunkCount,
                    BinaryData.of(encryptedChunk.asByteArray()),
                )
            )

            // A rejection stops the upload with an exception, and this method does not remove
            // chunks that were already accepted.
            if (!ack.accepted) {
                throw IllegalStateException("Server rejected chunk $i: ${ack.reason}")
            }

            onProgress((i + 1).toFloat() / chunkCount)
        }

        return AttachmentRef(
            attachmentId = attachmentId,
            encryptionKey = symmetricKey,
            size = plainData.size.toLong(),
            chunkCount = chunkCount,
        )
    }

    suspend fun downloadAttachment(
        ref: AttachmentRef,
        onProgress: (Float) -> Unit = {}
    ): ByteArray {
        // Chunks are written back to back at writeOffset, so they must be fetched in index order
        // for the plaintext to land in the right place.
        val result = ByteArray(ref.size.toInt())
        var writeOffset = 0
        val key = SymmetricKey(ref.encryptionKey.toByteArray().asUByteArray())

        for (i in 0 until ref.chunkCount) {
            yield()
            val response = rpc.exec(
                AttachmentRpc.downloadChunk,
                AttachmentChunkDownloadRequest(ref.attachmentId, i)
            )
            // error throws an IllegalStateException when the server returns no data for a chunk.
            val encrypted = response.encryptedData
                ?: error("Missing chunk $i for attachment ${ref.attachmentId.toHex().take(8)}")

            val nonce = deriveChunkNonce(ref.encryptionKey, i)
            yield()
            val plain = key.decryptWithNonce(
                encrypted.toByteArray().asUByteArray(),
                nonce.toByteArray().asUByteArray()
            )
            yield()
            plain.asByteArray().copyInto(result, writeOffset)
            writeOffset += plain.size
            onProgress((i + 1).toFloat() / ref.chunkCount)
        }

        return result
    }

    suspend fun deleteAttachment(attachmentId: BinaryData) {
        // runCatching discards any failure, so callers get no signal when a delete fails.
        runCatching {
            rpc.exec(AttachmentRpc.delete, AttachmentDeleteRequest(attachmentId))
        }
    }

    // Nonce is the truncated blake2b hash of a fixed prefix, the key and the big-endian chunk index.
    private fun deriveChunkNonce(key: BinaryData, chunkIndex: Int): BinaryData {
        // The fixed prefix and the separator keep this input distinct from other uses of the same
        // key bytes.
        val raw = "zetr:attachment:chunk:v1|".encodeToByteArray() +
            key.toByteArray() +
            "|".encodeToByteArray() +
            toBigEndianBytes(chunkIndex)
        val digest = blake2b(raw.asUByteArray())
        // The blake2b digest is cut down to the cipher's nonce length.
        return BinaryData.of(digest.copyOfRange(0, SymmetricKey.nonceLength))
    }

    private fun toBigEndianBytes(value: Int): ByteArray {
        var tmp = value
        val result = ByteArray(4)
        // Fills the bytes from last to first, so 258 becomes 00 00 01 02.
        for (i in 3 downTo 0) {
            result[i] = (tmp and 0xFF).toByte()
            tmp = tmp ushr 8
        }
        return result
    }
}
