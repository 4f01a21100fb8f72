/*
 * Answers vault read requests that arrive on a transport lane or session by wrapping either one in
 * a shared I/O adapter and looping over received messages. For a blobs or alias-heads request, the
 * payload is decoded, the matching supplier is called, and each returned item is packed on its
 * own. The packed items are then wrapped in a response and sent back on the same channel. Other
 * message types are skipped, and the loop only ends when a receive throws.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.AliasPointer
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.VaultAliasHeadsRequest
import net.sylerio.zetr.bus.protocol.VaultAliasHeadsResponse
import net.sylerio.zetr.bus.protocol.VaultBlob
import net.sylerio.zetr.bus.protocol.VaultBlobsRequest
import net.sylerio.zetr.bus.protocol.VaultBlobsResponse
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * Node-side responder of vault full-read snapshots.
 *
 * Serves node storage snapshots/pointers over existing transport lanes and sessions.
 */
class NodeTransportVaultSyncResponder(
    private val latestBlobs: suspend () -> List<VaultBlob>,
    private val aliasHeads: suspend () -> List<AliasPointer>,
) {

    suspend fun serve(lane: NodeTransportLane) {
        serve(VaultLaneTransportIo(lane))
    }

    suspend fun serve(session: NodeTransportSession) {
        serve(VaultSessionTransportIo(session))
    }

    /**
     * A receive failure ends the loop quietly, but an exception from decoding, a supplier or a
     * send propagates to the caller.
     */
    private suspend fun serve(io: VaultTransportIo) {
        while (true) {
            // A failing receive ends serving quietly.
            val (type, payload) = runCatching { io.receive() }.getOrElse { return }
            when (type) {
                MessageType.VAULT_BLOBS_REQ -> handleBlobs(io, payload)
                MessageType.VAULT_ALIAS_HEADS_REQ -> handleAliasHeads(io, payload)
                else -> {
                    // Ignore non-vault message types.
                }
            }
        }
    }

    private suspend fun handleBlobs(io: VaultTransportIo, payload: BinaryData) {
        // The decoded request is discarded and its fields do not affect the reply.
        WireCodec.unpack(VaultBlobsRequest.serializer(), payload)
        // The response holds a list of separately packed blobs, not blob objects.
        val blobs = latestBlobs().map { WireCodec.pack(VaultBlob.serializer(), it) }
        io.send(
            MessageType.VAULT_BLOBS_RESP,
            WireCodec.pack(VaultBlobsResponse.serializer(), VaultBlobsResponse(blobs))
        )
    }

    private suspend fun handleAliasHeads(io: VaultTransportIo, payload: BinaryData) {
        WireCodec.unpack(VaultAliasHeadsRequest.serializer(), payload)
        val heads = aliasHeads().map { WireCodec.pack(AliasPointer.serializer(), it) }
        io.send(
            MessageType.VAULT_ALIAS_HEADS_RESP,
            WireCodec.pack(VaultAliasHeadsResponse.serializer(), VaultAliasHeadsResponse(heads))
        )
    }
}
