/*
 * Syncs entitlement records over a node transport by packing them with WireCodec and passing them
 * through an EntitlementTransportIo built from a session or a lane. Push sends once and reads no
 * reply. Pull and digest each send one request, then take the next incoming message and reject it
 * unless it is the matching response type. The shared mutex keeps those two exchanges from
 * interleaving.
 */
package net.sylerio.zetr.bus.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.AuthzDigestRequest
import net.sylerio.zetr.bus.protocol.AuthzDigestResponse
import net.sylerio.zetr.bus.protocol.AuthzPullRequest
import net.sylerio.zetr.bus.protocol.AuthzPullResponse
import net.sylerio.zetr.bus.protocol.AuthzPushRequest
import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec

internal class NodeTransportEntitlementSyncProtocol private constructor(
    private val io: EntitlementTransportIo,
) : EntitlementSyncProtocol {
    constructor(session: NodeTransportSession) : this(EntitlementSessionTransportIo(session))
    constructor(lane: NodeTransportLane) : this(EntitlementLaneTransportIo(lane))

    // Serializes request/response exchanges so replies are matched to their requests.
    private val requestMutex = Mutex()

    /**
     * Each record is packed on its own, and the list of packed records is then wrapped in the
     * request. This runs outside the mutex, so it can interleave with a pull or digest exchange.
     */
    override suspend fun push(records: List<EntitlementRecord>) {
        val packed = records.map { WireCodec.pack(EntitlementRecord.serializer(), it) }
        val payload = WireCodec.pack(AuthzPushRequest.serializer(), AuthzPushRequest(packed))
        io.send(MessageType.AUTHZ_PUSH, payload)
    }

    override suspend fun pull(principalIds: List<PrincipalId>): List<EntitlementRecord> = requestMutex.withLock {
        val request = AuthzPullRequest(principalIds)
        val requestPayload = WireCodec.pack(AuthzPullRequest.serializer(), request)
        io.send(MessageType.AUTHZ_PULL_REQ, requestPayload)

        // The next message received is taken as the reply. If its type differs, require throws
        // IllegalArgumentException after the request has already gone out.
        val (respType, respPayload) = io.receive()
        require(respType == MessageType.AUTHZ_PULL_RESP) {
            "expected ${MessageType.AUTHZ_PULL_RESP}, got $respType"
        }
        val response = WireCodec.unpack(AuthzPullResponse.serializer(), respPayload)
        response.records.map { WireCodec.unpack(EntitlementRecord.serializer(), it) }
    }

    override suspend fun digest(): Map<PrincipalId, Pair<Long, EntitlementId>> = requestMutex.withLock {
        val requestPayload = WireCodec.pack(AuthzDigestRequest.serializer(), AuthzDigestRequest())
        io.send(MessageType.AUTHZ_DIGEST_REQ, requestPayload)

        val (respType, respPayload) = io.receive()
        require(respType == MessageType.AUTHZ_DIGEST_RESP) {
            "expected ${MessageType.AUTHZ_DIGEST_RESP}, got $respType"
        }
        val response = WireCodec.unpack(AuthzDigestResponse.serializer(), respPayload)
        // If a principal appears twice, associate keeps the later entry. For example, entries (p,
        // 3, a) then (p, 5, b) yield p to (5 to b).
        response.entries.associate { entry -> entry.principalId to (entry.version to entry.recordId) }
    }
}
