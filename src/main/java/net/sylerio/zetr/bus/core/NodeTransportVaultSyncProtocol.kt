/*
 * Asks a peer over a session or lane for its latest vault blobs and alias heads. Each call sends
 * one request and takes the next received message as the reply. A reply of any other type makes
 * require throw an IllegalArgumentException. Each reply holds a list of encoded records, and each
 * record is unpacked separately.
 */
package net.sylerio.zetr.bus.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.AliasPointer
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.VaultAliasHeadsRequest
import net.sylerio.zetr.bus.protocol.VaultAliasHeadsResponse
import net.sylerio.zetr.bus.protocol.VaultBlob
import net.sylerio.zetr.bus.protocol.VaultBlobsRequest
import net.sylerio.zetr.bus.protocol.VaultBlobsResponse
import net.sylerio.zetr.bus.protocol.WireCodec

class NodeTransportVaultSyncProtocol private constructor(
    private val io: VaultTransportIo,
) : VaultSyncProtocol {
    /**
     * Replies carry no request tag, so this lock lets only one request-and-reply exchange run at a
     * time. Without it, two concurrent callers could each read the other's reply.
     */
    private val requestMutex = Mutex()

    constructor(session: NodeTransportSession) : this(VaultSessionTransportIo(session))
    constructor(lane: NodeTransportLane) : this(VaultLaneTransportIo(lane))

    override suspend fun latestBlobs(): List<VaultBlob> {
        requestMutex.withLock {
            io.send(MessageType.VAULT_BLOBS_REQ, WireCodec.pack(VaultBlobsRequest.serializer(), VaultBlobsRequest))
            val (type, data) = io.receive()
            // The check runs before decoding, so a wrong message type fails with a clear error
            // rather than a decode error.
            require(type == MessageType.VAULT_BLOBS_RESP) {
                "expected ${MessageType.VAULT_BLOBS_RESP}, got $type"
            }
            // The return leaves the function from inside withLock, and the lock is released as it
            // exits.
            return WireCodec.unpack(VaultBlobsResponse.serializer(), data).records
                .map { WireCodec.unpack(VaultBlob.serializer(), it) }
        }
    }

    override suspend fun aliasHeads(): List<AliasPointer> {
        requestMutex.withLock {
            io.send(
                MessageType.VAULT_ALIAS_HEADS_REQ,
                WireCodec.pack(VaultAliasHeadsRequest.serializer(), VaultAliasHeadsRequest)
            )
            val (type, data) = io.receive()
            require(type == MessageType.VAULT_ALIAS_HEADS_RESP) {
                "expected ${MessageType.VAULT_ALIAS_HEADS_RESP}, got $type"
            }
            return WireCodec.unpack(VaultAliasHeadsResponse.serializer(), data).records
                .map { WireCodec.unpack(AliasPointer.serializer(), it) }
        }
    }
}
