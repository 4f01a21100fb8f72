// Stand-in for the project's node server, which can't be had: its self-store (SelfStoreRpc on
// SelfStorePorts.SELF_STORE_RPC), in memory. A head moves only by its owner, under the owner's
// signatures, from the head the writer expects to a later seq; put multi is all or nothing.
package node

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreCrypto
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.BLOB_HEAD_MISMATCH
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.INVALID_SIGNATURE
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.OWNER_MISMATCH
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.SEQ_CONFLICT
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.SLOT_MISMATCH
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason.STALE_HEAD
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead
import net.sylerio.zetr.bus.protocol.SelfStoredHeadState
import net.sylerio.zetr.bus.protocol.selfStoredBlobHash
import net.sylerio.zetr.bus.protocol.selfStoredHeadHash
import net.sylerio.zetr.rpc.SelfStoreBlobGetResult
import net.sylerio.zetr.rpc.SelfStoreHeadGetResult
import net.sylerio.zetr.rpc.SelfStoreMutationResult
import net.sylerio.zetr.rpc.SelfStorePutMultiResult
import net.sylerio.zetr.rpc.SelfStorePutRequest
import net.sylerio.zetr.rpc.SelfStoreRpc
import net.sylerio.zetr.rpc.SelfStoreUsageGetResult
import net.sylerio.zetr.rpc.RpcLocalInterface

class SelfStoreService {
    internal val heads = mutableMapOf<Pair<PrincipalId, BinaryData>, SelfStoredHead>()
    internal val blobs = mutableMapOf<Pair<PrincipalId, BinaryData>, SelfStoredBlob>()

    fun serveOn(li: RpcLocalInterface<String>) {
        li.on(SelfStoreRpc.GetHead) { _, req -> synchronized(this) { SelfStoreHeadGetResult(heads[req.ownerPrincipalId to req.slotId]) } }
        li.on(SelfStoreRpc.GetBlob) { _, req -> synchronized(this) { SelfStoreBlobGetResult(blobs[req.ownerPrincipalId to req.blobHash]) } }
        li.on(SelfStoreRpc.Put) { ctx, req ->
            synchronized(this) {
                val refused = refusal(ctx.remotePrincipalId, req.expectedHeadHash, req.newHead, req.newBlob)
                if (refused == null) apply(req.newHead, req.newBlob, req.pruneBlobHashes)
                result(refused, req.newHead)
            }
        }
        li.on(SelfStoreRpc.PutMulti) { ctx, req ->
            synchronized(this) {
                val failing = req.puts.indexOfFirst { refusal(ctx.remotePrincipalId, it.expectedHeadHash, it.newHead, it.newBlob) != null }
                val slots = req.puts.map { it.newHead.slotId }
                when {
                    failing >= 0 -> req.puts[failing].let {
                        SelfStorePutMultiResult(false, refusal(ctx.remotePrincipalId, it.expectedHeadHash, it.newHead, it.newBlob), failing)
                    }
                    slots.toSet().size != slots.size -> SelfStorePutMultiResult(false, SelfStoreMutationFailureReason.INVALID_REQUEST, 0)
                    else -> {
                        req.puts.forEach { put: SelfStorePutRequest -> apply(put.newHead, put.newBlob, put.pruneBlobHashes) }
                        SelfStorePutMultiResult(true)
                    }
                }
            }
        }
        li.on(SelfStoreRpc.Delete) { ctx, req ->
            synchronized(this) {
                val head = req.tombstoneHead
                val refused = refusal(ctx.remotePrincipalId, req.expectedHeadHash, head, null)
                    ?: if (head.state != SelfStoredHeadState.DELETED || head.latestBlobHash != null) BLOB_HEAD_MISMATCH else null
                if (refused == null) apply(head, null, req.pruneBlobHashes)
                result(refused, head)
            }
        }
        li.on(SelfStoreRpc.GetUsage) { _, req ->
            synchronized(this) {
                val owned = heads.filterKeys { it.first == req.ownerPrincipalId }.values
                val ownedBlobs = blobs.filterKeys { it.first == req.ownerPrincipalId }.values
                SelfStoreUsageGetResult(
                    storedBytesUsed = ownedBlobs.sumOf { it.ciphertext.size.toLong() },
                    slotCount = owned.size,
                    activeHeadCount = owned.count { it.state == SelfStoredHeadState.ACTIVE },
                    tombstoneHeadCount = owned.count { it.state == SelfStoredHeadState.DELETED },
                    blobCount = ownedBlobs.size,
                )
            }
        }
    }

    private fun refusal(caller: PrincipalId, expected: BinaryData?, head: SelfStoredHead, blob: SelfStoredBlob?): SelfStoreMutationFailureReason? {
        val current = heads[head.ownerPrincipalId to head.slotId]
        return when {
            head.ownerPrincipalId != caller || blob != null && blob.ownerPrincipalId != caller -> OWNER_MISMATCH
            !SelfStoreCrypto.verifyHead(head) || blob != null && !SelfStoreCrypto.verifyBlob(blob) -> INVALID_SIGNATURE
            blob != null && blob.slotId != head.slotId -> SLOT_MISMATCH
            blob != null && head.latestBlobHash != selfStoredBlobHash(blob) -> BLOB_HEAD_MISMATCH
            current?.let(::selfStoredHeadHash) != expected -> STALE_HEAD
            current != null && head.latestSeq <= current.latestSeq -> SEQ_CONFLICT
            else -> null
        }
    }

    private fun apply(head: SelfStoredHead, blob: SelfStoredBlob?, prune: List<BinaryData>) {
        val owner = head.ownerPrincipalId
        heads[owner to head.slotId] = head
        prune.filter { it != head.latestBlobHash }.forEach { blobs.remove(owner to it) }
        blob?.let { blobs[owner to selfStoredBlobHash(it)] = it }
    }

    private fun result(refused: SelfStoreMutationFailureReason?, head: SelfStoredHead): SelfStoreMutationResult {
        val active = heads[head.ownerPrincipalId to head.slotId]
        return SelfStoreMutationResult(refused == null, refused, active?.let(::selfStoredHeadHash), active?.latestBlobHash)
    }
}
