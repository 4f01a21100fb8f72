/*
 * Exchanges access-invite state records with a peer over a single session or lane, encoding every
 * request and record with WireCodec. Push only sends and never waits for a reply. Pull and digest
 * each send a request and then take the next incoming message as its reply, which must have the
 * matching response type. They share one mutex, so a reply cannot be read by a different caller.
 */
package net.sylerio.zetr.bus.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.AccessInviteDigestRequest
import net.sylerio.zetr.bus.protocol.AccessInvitePullRequest
import net.sylerio.zetr.bus.protocol.AccessInvitePullResponse
import net.sylerio.zetr.bus.protocol.AccessInvitePushRequest
import net.sylerio.zetr.bus.protocol.AccessInviteDigestResponse
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.WireCodec

internal class NodeTransportAccessInviteSyncProtocol private constructor(
    private val io: AccessInviteTransportIo,
) : AccessInviteSyncProtocol {
    constructor(session: NodeTransportSession) : this(AccessInviteSessionTransportIo(session))
    constructor(lane: NodeTransportLane) : this(AccessInviteLaneTransportIo(lane))

    /**
     * Held from send through receive in pull and digest, so concurrent calls cannot interleave.
     * Push does not take it.
     */
    private val requestMutex = Mutex()

    override suspend fun push(records: List<AccessInviteStateRecord>) {
        // Each record is packed on its own, and that list of byte payloads is then packed inside
        // the push request, giving a nested encoding.
        val request = AccessInvitePushRequest(records.map { WireCodec.pack(AccessInviteStateRecord.serializer(), it) })
        io.send(MessageType.ACCESS_INVITE_PUSH, WireCodec.pack(AccessInvitePushRequest.serializer(), request))
    }

    override suspend fun pull(codeHashes: List<BinaryData>): List<AccessInviteStateRecord> =
        requestMutex.withLock {
            val request = AccessInvitePullRequest(codeHashes)
            io.send(MessageType.ACCESS_INVITE_PULL_REQ, WireCodec.pack(AccessInvitePullRequest.serializer(), request))
            val (type, data) = io.receive()
            // A reply of any other type throws IllegalArgumentException. The lock is still
            // released.
            require(type == MessageType.ACCESS_INVITE_PULL_RESP) {
                "expected ${MessageType.ACCESS_INVITE_PULL_RESP}, got $type"
            }
            WireCodec.unpack(AccessInvitePullResponse.serializer(), data).records
                .map { WireCodec.unpack(AccessInviteStateRecord.serializer(), it) }
        }

    override suspend fun digest(): Map<BinaryData, Pair<Long, BinaryData>> =
        requestMutex.withLock {
            io.send(
                MessageType.ACCESS_INVITE_DIGEST_REQ,
                WireCodec.pack(AccessInviteDigestRequest.serializer(), AccessInviteDigestRequest()),
            )
            val (type, data) = io.receive()
            require(type == MessageType.ACCESS_INVITE_DIGEST_RESP) {
                "expected ${MessageType.ACCESS_INVITE_DIGEST_RESP}, got $type"
            }
            // When a codeHash repeats, the last entry wins, because associate overwrites earlier
            // keys.
            WireCodec.unpack(AccessInviteDigestResponse.serializer(), data).entries
                .associate { it.codeHash to (it.version to it.recordId) }
        }
}
