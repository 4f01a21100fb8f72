/*
 * Carries typed messages over two in-memory channels. send wraps each body in a numbered
 * SessionFrame, Bipack-encodes it and encrypts it with the session key. receive decrypts and
 * decodes, then accepts only the next sequence number. Both calls require READY state. close moves
 * the session to CLOSED once, closing both channels and cancelling the pump jobs.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.SafeKeyExchange

internal class InMemoryNodeTransportSession(
    override val remoteNodeId: NodeId,
    private val outgoingWire: Channel<BinaryData>,
    private val incomingWire: Channel<BinaryData>,
    private val sessionKey: SafeKeyExchange.SessionKey,
    private val pumps: List<Job>,
) : NodeTransportSession {
    /**
     * Counts frames sent; it is incremented before use, so the first frame carries seqNo 1.
     */
    private var sendSeq: Long = 0
    /**
     * Last accepted seqNo; 0 means no frame has been received yet.
     */
    private var recvSeq: Long = 0
    private val _state = MutableStateFlow(NodeTransportState.READY)
    override val state: StateFlow<NodeTransportState> = _state

    override suspend fun send(msgType: MessageType, body: BinaryData) {
        ensureReady()
        sendSeq += 1
        val frame = SessionFrame(
            msgType = msgType,
            body = body,
            seqNo = sendSeq,
        )
        val encodedFrame = BinaryData.of(BipackEncoder.encode(SessionFrame.serializer(), frame))
        // Encryption runs over the encoded bytes, so receive must decrypt before decoding.
        val encryptedFrame = BinaryData.of(sessionKey.encrypt(encodedFrame.toByteArray().asUByteArray()))
        outgoingWire.send(encryptedFrame)
    }

    override suspend fun receive(): Pair<MessageType, BinaryData> {
        ensureReady()
        val wire = incomingWire.receive()
        val encodedFrame = BinaryData.of(sessionKey.decrypt(wire.toByteArray().asUByteArray()))
        val frame = BipackDecoder.decode(encodedFrame.toByteArray().toDataSource(), SessionFrame.serializer())
        // Example: with recvSeq 2, only seqNo 3 passes; a repeated 2 or a skipped 4 throws and
        // leaves recvSeq unchanged.
        if (frame.seqNo != recvSeq + 1) {
            throw NodeTransportHandshakeException("invalid seq order: expected ${recvSeq + 1}, got ${frame.seqNo}")
        }
        recvSeq = frame.seqNo
        return frame.msgType to frame.body
    }

    override suspend fun close(reason: String) {
        // Makes close idempotent: later calls return before touching channels or pumps.
        if (_state.value == NodeTransportState.CLOSED) return
        _state.value = NodeTransportState.CLOSED
        outgoingWire.close()
        incomingWire.close()
        pumps.forEach { it.cancel() }
    }

    private fun ensureReady() {
        check(_state.value == NodeTransportState.READY) { "session is not ready: ${_state.value}" }
    }
}
