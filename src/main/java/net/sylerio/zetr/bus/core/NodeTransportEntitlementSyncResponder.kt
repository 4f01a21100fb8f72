/*
 * Answers entitlement sync requests that arrive over a lane or a session. Each public serve wraps
 * its transport in an io adapter and enters one shared loop, which reads messages until receive
 * throws. Digest and pull requests get a reply packed and sent on the same io. A push only hands
 * decoded records to the protocol and sends nothing back.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.AuthzDigestEntry
import net.sylerio.zetr.bus.protocol.AuthzDigestRequest
import net.sylerio.zetr.bus.protocol.AuthzDigestResponse
import net.sylerio.zetr.bus.protocol.AuthzPullRequest
import net.sylerio.zetr.bus.protocol.AuthzPullResponse
import net.sylerio.zetr.bus.protocol.AuthzPushRequest
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.WireCodec

class NodeTransportEntitlementSyncResponder(
    private val protocol: EntitlementSyncProtocol
) {
    suspend fun serve(lane: NodeTransportLane) {
        serve(EntitlementLaneTransportIo(lane))
    }

    suspend fun serve(session: NodeTransportSession) {
        serve(EntitlementSessionTransportIo(session))
    }

    private suspend fun serve(io: EntitlementTransportIo) {
        while (true) {
            // Serving stops as soon as the transport fails to deliver a message.
            val (type, data) = try {
                io.receive()
            } catch (_: Throwable) {
                return
            }
            // Unlisted message types are dropped and the loop reads the next message. Exceptions
            // thrown inside a handler are not caught here, so they end serve by propagating to the
            // caller.
            when (type) {
                MessageType.AUTHZ_DIGEST_REQ -> handleDigest(io, data)
                MessageType.AUTHZ_PULL_REQ -> handlePull(io, data)
                MessageType.AUTHZ_PUSH -> handlePush(data)
                else -> Unit
            }
        }
    }

    private suspend fun handleDigest(io: EntitlementTransportIo, payload: BinaryData) {
        // The decoded request is thrown away, so the reply never depends on what the request
        // contained.
        WireCodec.unpack(AuthzDigestRequest.serializer(), payload)
        val digest = protocol.digest()
        // Each digest entry becomes one AuthzDigestEntry, with the pair's first and second values
        // passed in that order. An empty digest gives a response with no entries.
        val response = AuthzDigestResponse(
            digest.map { (principalId, versionAndRecordId) ->
                AuthzDigestEntry(
                    principalId,
                    versionAndRecordId.first,
                    versionAndRecordId.second,
                )
            }
        )
        io.send(MessageType.AUTHZ_DIGEST_RESP, WireCodec.pack(AuthzDigestResponse.serializer(), response))
    }

    private suspend fun handlePull(io: EntitlementTransportIo, payload: BinaryData) {
        val request = WireCodec.unpack(AuthzPullRequest.serializer(), payload)
        val records = protocol.pull(request.principalIds)
        // Each record is packed on its own and then the list is packed again, so a reader must
        // unpack twice.
        val response = AuthzPullResponse(records.map { WireCodec.pack(EntitlementRecord.serializer(), it) })
        io.send(MessageType.AUTHZ_PULL_RESP, WireCodec.pack(AuthzPullResponse.serializer(), response))
    }

    private suspend fun handlePush(payload: BinaryData) {
        val request = WireCodec.unpack(AuthzPushRequest.serializer(), payload)
        // Records are decoded one by one, mirroring the per-record packing in handlePull.
        protocol.push(request.records.map { WireCodec.unpack(EntitlementRecord.serializer(), it) })
    }
}
