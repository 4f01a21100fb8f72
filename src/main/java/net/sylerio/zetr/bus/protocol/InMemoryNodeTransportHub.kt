/*
 * Connects nodes in one process through paired unbounded channels and authenticates each pair with
 * a signed key exchange before handing out sessions. A dialer and an acceptor meet through a
 * per-node queue of Links. The dialer's ClientInit is signed over its unsigned fields, and the
 * acceptor's ServerInit is signed over the TranscriptSeed. Both sides then derive the session key
 * from the exchanged public keys and swap encrypted Transcript hashes. Each side's receives must
 * match the other's sends in number and order, since every message is unpacked as the type its
 * step expects.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.SafeKeyExchange
import net.sylerio.crypto2.VerifyingPublicKey

/**
 * In-process meeting point of InMemoryNodeTransportFactory instances. dial queues a link for the
 * endpoint's node and accept takes the next one queued for its own node. Both sides then run the
 * signed handshake (ClientInit, ServerInit over the TranscriptSeed, then an encrypted key
 * confirmation of the Transcript hash) before the session is handed out READY. Any failure closes
 * the link and throws NodeTransportHandshakeException on both sides.
 *
 * The nodes' signing keys come from their NodeTransportNodeConfig.
 */
class InMemoryNodeTransportHub(nodes: List<NodeTransportNodeConfig>) {
    /**
     * Configs by node id. An unknown node id fails dial or accept before any link is created or
     * taken.
     */
    private val configs = nodes.associateBy { it.nodeId }
    private val mutex = Mutex()
    /**
     * One queue of waiting links per target node, created on first use by either side. It is
     * guarded by the mutex so that two first uses share one channel.
     */
    private val pending = mutableMapOf<NodeId, Channel<Link>>()

    /**
     * Two one-way unlimited channels: toResponder carries initiator-to-responder bytes and
     * toInitiator the reverse. Both sessions keep using them after the handshake, with the roles
     * swapped.
     */
    private class Link(
        val toResponder: Channel<BinaryData> = Channel(Channel.UNLIMITED),
        val toInitiator: Channel<BinaryData> = Channel(Channel.UNLIMITED),
    ) {
        // Closing both directions makes a pending receive on the other side fail, which receive
        // turns into a handshake exception.
        fun close() {
            toResponder.close()
            toInitiator.close()
        }
    }

    suspend fun dial(nodeId: BinaryData, endpoint: NodeEndpoint, options: InMemoryNodeTransportOptions): NodeTransportSession {
        val local = config(NodeId(nodeId))
        val link = Link()
        // The link is queued before the handshake starts, so an accept for the endpoint's node can
        // take it at any time; the unlimited queue never blocks this send.
        queueOf(endpoint.nodeId).send(link)
        return handshake(link) {
            val kx = SafeKeyExchange()
            val unsigned = ClientInitUnsigned(
                profileVersion = PROFILE_VERSION,
                initiatorNodeId = local.nodeId,
                responderNodeId = endpoint.nodeId,
                clientDhPublic = BinaryData.of(kx.publicKey.keyBytes),
                nonceA = options.nonceProvider(),
            )
            // The signature covers the packed ClientInitUnsigned, which has ClientInit's fields
            // without the signature, so the acceptor can rebuild the same bytes.
            val signatureA = sign(local, WireCodec.pack(ClientInitUnsigned.serializer(), unsigned))
            val initA = ClientInit(
                unsigned.profileVersion, unsigned.initiatorNodeId, unsigned.responderNodeId,
                unsigned.clientDhPublic, unsigned.nonceA,
                if (options.tamperSignature) tamper(signatureA) else signatureA,
            )
            link.toResponder.send(WireCodec.pack(ClientInit.serializer(), initA))

            val initB = WireCodec.unpack(ServerInit.serializer(), receive(link.toInitiator))
            // A ServerInit from any node other than the one dialed is rejected before its
            // signature is checked.
            if (initB.responderNodeId != endpoint.nodeId) throw NodeTransportHandshakeException("responder node mismatch")
            // The seed holds the full ClientInit plus the responder's id, public key and nonce, so
            // the responder's signature also binds the initiator's message.
            val seed = TranscriptSeed(initA, initB.responderNodeId, initB.serverDhPublic, initB.nonceB)
            verify(endpoint.signingPublicKey, initB.signatureB, WireCodec.pack(TranscriptSeed.serializer(), seed))

            // dial takes the client role of SafeKeyExchange and accept takes the server role.
            val sessionKey = kx.clientSessionKey(SafeKeyExchange.PublicKey(initB.serverDhPublic.toByteArray().asUByteArray()))
            val confirm = transcriptHash(initA, initB)
            val sealed = BinaryData.of(sessionKey.encrypt(confirm.toByteArray().asUByteArray()))
            // The initiator sends its confirmation first and only then waits for the responder's.
            link.toResponder.send(if (options.tamperKeyConfirm) tamper(sealed) else sealed)
            checkConfirm(sessionKey, receive(link.toInitiator), confirm)
            // This session sends on toResponder and receives on toInitiator; the responder's
            // session gets the two swapped.
            InMemoryNodeTransportSession(endpoint.nodeId, link.toResponder, link.toInitiator, sessionKey, emptyList())
        }
    }

    suspend fun accept(nodeId: BinaryData): NodeTransportSession {
        val local = config(NodeId(nodeId))
        val link = queueOf(local.nodeId).receive()
        return handshake(link) {
            val initA = WireCodec.unpack(ClientInit.serializer(), receive(link.toResponder))
            // Only PROFILE_VERSION is accepted, and the responder must be this node.
            if (initA.profileVersion != PROFILE_VERSION) throw NodeTransportHandshakeException("unsupported profile ${initA.profileVersion}")
            if (initA.responderNodeId != local.nodeId) throw NodeTransportHandshakeException("responder node mismatch")
            val unsigned = ClientInitUnsigned(
                initA.profileVersion, initA.initiatorNodeId, initA.responderNodeId, initA.clientDhPublic, initA.nonceA,
            )
            // The initiator's node id bytes are used directly as its verifying key, so the dialer
            // needs no config entry on this side.
            verify(initA.initiatorNodeId.value, initA.signatureA, WireCodec.pack(ClientInitUnsigned.serializer(), unsigned))

            val kx = SafeKeyExchange()
            val serverDhPublic = BinaryData.of(kx.publicKey.keyBytes)
            // The responder's nonce is 16 fresh random bytes; the initiator's comes from
            // options.nonceProvider.
            val nonceB = BinaryData.random(NONCE_BYTES)
            val seed = TranscriptSeed(initA, local.nodeId, serverDhPublic, nonceB)
            val initB = ServerInit(local.nodeId, serverDhPublic, nonceB, sign(local, WireCodec.pack(TranscriptSeed.serializer(), seed)))
            link.toInitiator.send(WireCodec.pack(ServerInit.serializer(), initB))

            val sessionKey = kx.serverSessionKey(SafeKeyExchange.PublicKey(initA.clientDhPublic.toByteArray().asUByteArray()))
            val confirm = transcriptHash(initA, initB)
            // The responder checks the initiator's confirmation before it sends its own.
            checkConfirm(sessionKey, receive(link.toResponder), confirm)
            link.toInitiator.send(BinaryData.of(sessionKey.encrypt(confirm.toByteArray().asUByteArray())))
            InMemoryNodeTransportSession(initA.initiatorNodeId, link.toInitiator, link.toResponder, sessionKey, emptyList())
        }
    }

    private fun config(nodeId: NodeId): NodeTransportNodeConfig =
        configs[nodeId] ?: throw NodeTransportHandshakeException("node not known to the hub: $nodeId")

    private suspend fun queueOf(nodeId: NodeId): Channel<Link> =
        mutex.withLock { pending.getOrPut(nodeId) { Channel(Channel.UNLIMITED) } }

    /**
     * Any failure in the steps, including a closed channel or a failed unpack, closes the link. A
     * NodeTransportHandshakeException is rethrown unchanged; any other error is wrapped with its
     * message.
     */
    private suspend fun handshake(link: Link, steps: suspend () -> NodeTransportSession): NodeTransportSession =
        try {
            steps()
        } catch (e: Throwable) {
            link.close()
            if (e is NodeTransportHandshakeException) throw e
            throw NodeTransportHandshakeException("handshake failed: ${e.message}")
        }

    private suspend fun receive(wire: Channel<BinaryData>): BinaryData =
        try {
            wire.receive()
        } catch (_: ClosedReceiveChannelException) {
            throw NodeTransportHandshakeException("peer closed the link during the handshake")
        }

    private fun sign(local: NodeTransportNodeConfig, bytes: BinaryData): BinaryData =
        BinaryData.of(local.signingSecretKey.sign(bytes.toByteArray().asUByteArray()))

    // The stand-in's verify throws on a bad signature instead of returning false.
    private fun verify(signer: BinaryData, signature: BinaryData, bytes: BinaryData) {
        // Malformed key bytes and a failing verify both become false, so every signature problem
        // gives the same exception.
        val ok = runCatching {
            VerifyingPublicKey(signer.toByteArray().asUByteArray())
                .verify(signature.toByteArray().asUByteArray(), bytes.toByteArray().asUByteArray())
        }.getOrDefault(false)
        if (!ok) throw NodeTransportHandshakeException("invalid handshake signature")
    }

    private fun checkConfirm(sessionKey: SafeKeyExchange.SessionKey, sealed: BinaryData, expected: BinaryData) {
        // A decrypt failure leaves opened null, so it fails the comparison just like a wrong
        // plaintext.
        val opened = runCatching { BinaryData.of(sessionKey.decrypt(sealed.toByteArray().asUByteArray())) }.getOrNull()
        if (opened != expected) throw NodeTransportHandshakeException("key confirmation failed")
    }

    /**
     * Both sides hash a Transcript of the ClientInit and ServerInit as each one saw them, so a
     * change to either message in transit makes the confirmations differ.
     */
    private fun transcriptHash(initA: ClientInit, initB: ServerInit): BinaryData =
        WireCodec.hash(WireCodec.pack(Transcript.serializer(), Transcript(initA, initB)))

    /**
     * Flips the lowest bit of the first byte. An empty value throws here, and handshake wraps that
     * error.
     */
    private fun tamper(bytes: BinaryData): BinaryData =
        BinaryData.of(bytes.toByteArray().also { it[0] = (it[0].toInt() xor 1).toByte() })

    private companion object {
        const val PROFILE_VERSION = 1
        const val NONCE_BYTES = 16
    }
}
