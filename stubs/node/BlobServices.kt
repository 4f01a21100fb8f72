// Stand-in for the project's node server, which can't be had: its pull-block store (PullBlockRpc
// on PullBlockPorts.PULL_BLOCK_RPC) and attachment store (AttachmentRpc on
// AttachmentPorts.ATTACHMENT_RPC), in memory. A pull block is stored under the hash of its bytes
// until its ttl runs out and is fetched by its recipients and uploader; an attachment's chunks
// are written and deleted only by the principal that uploaded its first chunk.
package node

import kotlin.time.Clock
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.AttachmentChunkDownloadResult
import net.sylerio.zetr.rpc.AttachmentChunkUploadResult
import net.sylerio.zetr.rpc.AttachmentRpc
import net.sylerio.zetr.rpc.PullBlockFetchResult
import net.sylerio.zetr.rpc.PullBlockRpc
import net.sylerio.zetr.rpc.PullBlockUploadResult
import net.sylerio.zetr.rpc.RemoteException
import net.sylerio.zetr.rpc.RpcLocalInterface

class PullBlockService {
    private class Stored(val payload: BinaryData, val readers: Set<BinaryData>, val expiresAtMs: Long)

    private val blocks = mutableMapOf<BinaryData, Stored>()

    fun serveOn(li: RpcLocalInterface<String>) {
        li.on(PullBlockRpc.upload) { ctx, req ->
            val now = Clock.System.now().toEpochMilliseconds()
            when {
                BinaryData.of(blake2b(req.payload.toByteArray().asUByteArray())) != req.blockId ->
                    PullBlockUploadResult(false, "block-id-mismatch")
                req.ttlMs <= 0 -> PullBlockUploadResult(false, "invalid-ttl")
                else -> synchronized(this) {
                    blocks.values.removeIf { it.expiresAtMs <= now }
                    // no recipients named: anyone holding the id may fetch it
                    val readers = if (req.recipientIds.isEmpty()) emptySet() else req.recipientIds.toSet() + ctx.remotePrincipalId.value
                    blocks[req.blockId] = Stored(req.payload, readers, now + req.ttlMs)
                    PullBlockUploadResult(true)
                }
            }
        }
        li.on(PullBlockRpc.fetch) { ctx, req ->
            val now = Clock.System.now().toEpochMilliseconds()
            val stored = synchronized(this) { blocks[req.blockId] }
                ?.takeIf { it.expiresAtMs > now && (it.readers.isEmpty() || ctx.remotePrincipalId.value in it.readers) }
            PullBlockFetchResult(stored?.payload)
        }
    }
}

class AttachmentService {
    private class Attachment(val owner: PrincipalId, val totalChunks: Int, val chunks: MutableMap<Int, BinaryData> = mutableMapOf())

    private val attachments = mutableMapOf<BinaryData, Attachment>()

    fun serveOn(li: RpcLocalInterface<String>) {
        li.on(AttachmentRpc.uploadChunk) { ctx, req ->
            synchronized(this) {
                val attachment = attachments.getOrPut(req.attachmentId) { Attachment(ctx.remotePrincipalId, req.totalChunks) }
                when {
                    attachment.owner != ctx.remotePrincipalId -> AttachmentChunkUploadResult(false, "not-owner")
                    req.totalChunks != attachment.totalChunks || req.chunkIndex !in 0 until req.totalChunks ->
                        AttachmentChunkUploadResult(false, "invalid-chunk")
                    else -> AttachmentChunkUploadResult(true).also { attachment.chunks[req.chunkIndex] = req.encryptedData }
                }
            }
        }
        li.on(AttachmentRpc.downloadChunk) { _, req ->
            AttachmentChunkDownloadResult(synchronized(this) { attachments[req.attachmentId]?.chunks?.get(req.chunkIndex) })
        }
        li.on(AttachmentRpc.delete) { ctx, req ->
            synchronized(this) {
                val attachment = attachments[req.attachmentId] ?: return@synchronized
                if (attachment.owner != ctx.remotePrincipalId) throw RemoteException("forbidden", "not the uploader")
                attachments.remove(req.attachmentId)
            }
        }
    }
}
