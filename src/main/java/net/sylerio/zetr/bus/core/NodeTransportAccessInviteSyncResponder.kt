/*
 * Answers a peer's access-invite sync requests over either a transport lane or a session, reading
 * messages until receiving fails. Both public entry points wrap their transport in an adapter and
 * share one private loop, which dispatches by message type. Digest requests get a response built
 * from protocol.digest(). Pull requests get the requested state records, each packed separately.
 * Pushes are unpacked and handed to protocol.push with no reply.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.AccessInviteDigestEntry
import net.sylerio.zetr.bus.protocol.AccessInviteDigestRequest
import net.sylerio.zetr.bus.protocol.AccessInviteDigestResponse
import net.sylerio.zetr.bus.protocol.AccessInvitePullRequest
import net.sylerio.zetr.bus.protocol.AccessInvitePullResponse
import net.sylerio.zetr.bus.protocol.AccessInvitePushRequest
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.MessageType
import net.sylerio.zetr.bus.protocol.NodeTransportLane
import net.sylerio.zetr.bus.protocol.NodeTransportSession
import net.sylerio.zetr.bus.protocol.WireCodec

class NodeTransportAccessInviteSyncResponder(
    private val protocol: AccessInviteSyncProtocol,
) {
    suspend fun serve(lane: NodeTransportLane) {
        serve(AccessInviteLaneTransportIo(lane))
    }

    suspend fun serve(session: NodeTransportSession) {
        serve(AccessInviteSessionTransportIo(session))
    }

    private suspend fun serve(io: AccessInviteTransportIo) {
        while (true) {
            // Serving ends as soon as the transport can no longer deliver a message.
            val incoming = runCatching { io.receive() }.getOrElse { break }
            // Unlisted message types are skipped, so the loop keeps serving after an unexpected
            // message.
            when (incoming.first) {
                MessageType.ACCESS_INVITE_DIGEST_REQ -> handleDigest(io, incoming.second)
                MessageType.ACCESS_INVITE_PULL_REQ -> handlePull(io, incoming.second)
                MessageType.ACCESS_INVITE_PUSH -> handlePush(incoming.second)
                else -> Unit
            }
        }
    }

    private suspend fun handleDigest(io: AccessInviteTransportIo, payload: BinaryData) {
        // The decoded request is not used, but a payload that fails to decode throws here, outside
        // the runCatching, and ends serve with that exception.
        WireCodec.unpack(AccessInviteDigestRequest.serializer(), payload)
        // The digest maps each code hash to a pair, which is flattened into one entry per hash
        // with both pair fields.
        val digest = protocol.digest()
        io.send(
            MessageType.ACCESS_INVITE_DIGEST_RESP,
            WireCodec.pack(
                AccessInviteDigestResponse.serializer(),
                AccessInviteDigestResponse(
                    digest.entries.map { (codeHash, state) ->
                        AccessInviteDigestEntry(
                            codeHash,
                            state.first,
                            state.second,
                        )
                    }
                )
            )
        )
    }

    private suspend fun handlePull(io: AccessInviteTransportIo, payload: BinaryData) {
        val request = WireCodec.unpack(AccessInvitePullRequest.serializer(), payload)
        // Each record is encoded on its own and the response carries a list of these encoded
        // records; handlePush decodes the same nested form.
        val records = protocol.pull(request.codeHashes).map { state ->
            WireCodec.pack(AccessInviteStateRecord.serializer(), state)
        }
        io.send(
            MessageType.ACCESS_INVITE_PULL_RESP,
            WireCodec.pack(AccessInvitePullResponse.serializer(), AccessInvitePullResponse(records))
        )
    }

    /**
     * Pushes are one-way, so nothing is sent back and the peer gets no acknowledgement.
     */
    private suspend fun handlePush(payload: BinaryData) {
        val push = WireCodec.unpack(AccessInvitePushRequest.serializer(), payload)
        protocol.push(push.records.map { record ->
            WireCodec.unpack(AccessInviteStateRecord.serializer(), record)
        })
    }
}
