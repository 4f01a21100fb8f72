/*
 * Runs the client side of an encrypted, authenticated frame protocol over a byte connection. The
 * companion's connect performs the handshake: it sends a hello carrying a sealed proof, checks the
 * server hello against a pinned node signing key and verifies its signed proof, derives the
 * session cipher, and exchanges matching transcript hashes. Only after that is a session built.
 * The session then launches a receive loop that decrypts frames, pushes deliveries into the
 * incoming flow and completes per-block waiter channels registered by publish and commit. A timer
 * set from the server's maximum session age ends the session, and close or disconnection fails
 * every pending waiter.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import net.sylerio.crypto2.SafeKeyExchange
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Client-side C2N protocol session.
 *
 * Responsibilities:
 * - execute client hello/proof handshake
 * - validate server proof signature
 * - encrypt/decrypt wire frames
 * - publish and wait for ACK
 * - send commit and wait for ACK
 * - receive delivered blocks from incoming frame stream
 */
class C2nClientSession private constructor(
    override val clientId: ClientId,
    override val authenticationSigningKey: SigningSecretKey,
    private val connection: C2nByteConnection,
    private val cipher: C2nSessionCipher,
    private val incomingFrames: ReceiveChannel<BinaryData>,
    private val maxSessionAgeSec: Long,
    private val scope: CoroutineScope,
) : AuthenticatedClientSession {
    /**
     * The principal id is built from the same bytes as the client id, and connect makes those the
     * client's verifying key bytes.
     */
    override val authenticationPrincipalId: PrincipalId = PrincipalId(clientId.value)

    /**
     * The state starts at CONNECTED because the private constructor is only reached from
     * connectNodeSig after the handshake has succeeded.
     */
    private val _state = MutableStateFlow(ConnectionState.CONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _state
    /**
     * Unlimited capacity means the receive loop's send into this channel never suspends while
     * callers are slow to collect.
     */
    private val incomingBlocks = Channel<DeliveredClientBlock>(capacity = Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each delivered block to just one collector, so several collectors split
     * the stream between them.
     */
    override val incoming: Flow<DeliveredClientBlock> = incomingBlocks.receiveAsFlow()

    /**
     * sendMutex keeps encryption and writing together as one step, and waitersMutex guards the two
     * waiter maps, which callers and the receive loop share.
     */
    private val sendMutex = Mutex()
    private val waitersMutex = Mutex()
    /**
     * Each block id maps to a list because several calls for the same id can be waiting at once,
     * and one ack completes all of them.
     */
    private val pendingPublish = mutableMapOf<BlockId, MutableList<Channel<C2nPublishAckFrame>>>()
    private val pendingCommit = mutableMapOf<BlockId, MutableList<Channel<C2nCommitAckFrame>>>()

    /**
     * This starts at construction. A normal end of the frame channel gives "connection closed",
     * and a thrown error gives its own message.
     */
    private val receiveJob = scope.launch {
        val reason = try {
            receiveLoop()
            "connection closed"
        } catch (e: Throwable) {
            e.message ?: "connection closed"
        }
        // The state check keeps a close() that has already set CLOSED from being turned into
        // DISCONNECTED.
        if (_state.value == ConnectionState.CONNECTED) {
            trace("receive-loop ended reason=$reason")
            markDisconnected(reason)
        }
    }

    private val sessionAgeJob = scope.launch {
        // The age is in seconds. For example, 3600 from the server hello becomes a delay of
        // 3,600,000 ms.
        delay(maxSessionAgeSec * 1_000L)
        if (_state.value == ConnectionState.CONNECTED) {
            markDisconnected("session age exceeded")
        }
    }

    override suspend fun publish(block: ClientBlock): BlockId {
        ensureConnected()
        // The sender field is blanked to the wire's unset principal before the block is presented.
        val strippedBlock = block.copy(from = C2nWire.UNSET_PRINCIPAL_ID)
        val presentedBlock = C2nPresentedClientBlock(
            blockId = strippedBlock.blockId,
            block = strippedBlock
        )

        // Capacity 1 lets trySend from the receive loop or failAllWaiters succeed without
        // suspending. Registering before sending means an ack that arrives at once still finds
        // this waiter.
        val waiter = Channel<C2nPublishAckFrame>(capacity = 1)
        waitersMutex.withLock {
            pendingPublish.getOrPut(presentedBlock.blockId) { mutableListOf() }.add(waiter)
        }

        val payload = WireCodec.pack(
            C2nPublishFrame.serializer(),
            C2nPublishFrame(presented = presentedBlock)
        )
        sendEncrypted(C2nFrameType.PUBLISH, payload)
        // This suspends until a matching ack arrives or until close or disconnection sends a
        // synthetic ack carrying PEER_UNAVAILABLE.
        val ack = waiter.receive()
        // A non-null error in the ack, whether from the server or synthetic, becomes a
        // C2nProtocolException instead of a returned id.
        ack.error?.let { throw C2nProtocolException("publish rejected: ${it.message}", it) }
        return presentedBlock.blockId
    }

    override suspend fun commit(blockId: BlockId) {
        ensureConnected()
        // This follows the same register, send, then wait order as publish, keyed by block id.
        val waiter = Channel<C2nCommitAckFrame>(capacity = 1)
        waitersMutex.withLock {
            pendingCommit.getOrPut(blockId) { mutableListOf() }.add(waiter)
        }

        sendEncrypted(
            C2nFrameType.COMMIT,
            WireCodec.pack(
                C2nCommitFrame.serializer(),
                C2nCommitFrame(blockId = blockId)
            )
        )
        val ack = waiter.receive()
        ack.error?.let { throw C2nProtocolException("commit rejected: ${it.message}", it) }
    }

    override suspend fun close() {
        // Setting CLOSED first makes markDisconnected and the receive job's ending step skip their
        // work during the teardown below.
        if (_state.value == ConnectionState.CLOSED) return
        _state.value = ConnectionState.CLOSED
        sessionAgeJob.cancel()
        // Cancelling the frame channel ends the receive loop's iteration, and closing the block
        // channel ends the incoming flow for collectors.
        incomingFrames.cancel()
        incomingBlocks.close()
        failAllWaiters(
            WireError(
                code = WireErrorCode.PEER_UNAVAILABLE,
                message = "c2n session closed"
            )
        )
        // The receive job is joined after the waiters have been failed, so no caller is left
        // suspended on an ack.
        receiveJob.cancelAndJoin()
        runCatching { connection.close() }
    }

    /**
     * This returns normally when the frame channel closes. Any decrypt, decode or protocol error
     * escapes to receiveJob, which uses its message as the disconnect reason.
     */
    private suspend fun receiveLoop() {
        for (encryptedFrame in incomingFrames) {
            // The yield calls are cancellation points that also let other coroutines run between
            // the decrypt and decode steps.
            yield()
            val (type, payloadBytes) = cipher.decrypt(encryptedFrame)
            yield()
            when (type) {
                C2nFrameType.DELIVER -> {
                    val frame = WireCodec.unpack(C2nDeliverFrame.serializer(), payloadBytes)
                    yield()
                    incomingBlocks.send(frame.delivered)
                }
                C2nFrameType.PUBLISH_ACK -> {
                    val frame = WireCodec.unpack(C2nPublishAckFrame.serializer(), payloadBytes)
                    yield()
                    // Removing the entry completes every waiter for that block id exactly once. An
                    // ack for an id with no waiters falls through orEmpty and is dropped.
                    waitersMutex.withLock {
                        pendingPublish.remove(frame.blockId)
                            .orEmpty()
                            .forEach {
                                yield()
                                it.trySend(frame)
                            }
                    }
                }
                C2nFrameType.COMMIT_ACK -> {
                    val frame = WireCodec.unpack(C2nCommitAckFrame.serializer(), payloadBytes)
                    yield()
                    waitersMutex.withLock {
                        pendingCommit.remove(frame.blockId)
                            .orEmpty()
                            .forEach {
                                yield()
                                it.trySend(frame)
                            }
                    }
                }
                C2nFrameType.PING -> {
                    // The PONG goes through sendEncrypted, so it takes the same mutex as publish
                    // and commit traffic.
                    sendEncrypted(C2nFrameType.PONG, BinaryData.EMPTY)
                }
                C2nFrameType.PONG -> {
                    // no-op
                }
                // An ERROR frame ends the loop, and its message becomes the disconnect reason, for
                // example "received protocol error: ...".
                C2nFrameType.ERROR -> {
                    val errFrame = WireCodec.unpack(C2nErrorFrame.serializer(), payloadBytes)
                    yield()
                    throw C2nProtocolException("received protocol error: ${errFrame.error.message}")
                }
                else -> throw C2nProtocolException("unexpected client frame type: $type")
            }
        }
    }

    private suspend fun sendEncrypted(frameType: C2nFrameType, payloadBytes: BinaryData) {
        // Encrypting inside the lock keeps the order in which the cipher processes frames the same
        // as the order they reach the connection.
        sendMutex.withLock {
            val encrypted = cipher.encrypt(frameType, payloadBytes)
            connection.send(encrypted)
        }
    }

    /**
     * Each pending waiter gets a synthetic ack with an empty block id and the given error. The
     * maps are cleared afterwards, so any later real ack finds no waiters.
     */
    private suspend fun failAllWaiters(error: WireError) {
        waitersMutex.withLock {
            pendingPublish.values.flatten().forEach {
                yield()
                it.trySend(
                    C2nPublishAckFrame(
                            blockId = BlockId(BinaryData.EMPTY),
                            error = error
                    )
                )
            }
            pendingCommit.values.flatten().forEach {
                yield()
                it.trySend(
                    C2nCommitAckFrame(
                            blockId = BlockId(BinaryData.EMPTY),
                            error = error
                    )
                )
            }
            pendingPublish.clear()
            pendingCommit.clear()
        }
    }

    /**
     * The state guard makes repeated calls harmless, and it also skips the work after close(),
     * which uses CLOSED rather than DISCONNECTED.
     */
    private suspend fun markDisconnected(reason: String) {
        if (_state.value != ConnectionState.CONNECTED) return
        _state.value = ConnectionState.DISCONNECTED
        val error = WireError(WireErrorCode.PEER_UNAVAILABLE, message = reason)
        failAllWaiters(error)
        incomingFrames.cancel()
        incomingBlocks.close()
        runCatching { connection.close() }
    }

    private fun ensureConnected() {
        // Both DISCONNECTED and CLOSED are rejected before any waiter is registered.
        if (_state.value != ConnectionState.CONNECTED) {
            throw ConnectionUnavailableException("connection is not available: ${_state.value}")
        }
    }

    private fun trace(message: String) {
        // Taking 8 characters of hex shows the first 4 bytes of the client id.
        ZetrTrace.log("c2n-client-session", "client=${clientId.value.toHex().take(8)} $message")
    }

    companion object {
        suspend fun connect(
            scope: CoroutineScope,
            connection: C2nByteConnection,
            clientSigningKey: SigningSecretKey,
            expectedNodeSigningKey: BinaryData,
            endpointId: BinaryData? = null,
        ): C2nClientSession = connectNodeSig(
            scope = scope,
            connection = connection,
            clientId = ClientId(BinaryData.of(clientSigningKey.verifyingKey.keyBytes)),
            expectedNodeSigningKey = expectedNodeSigningKey,
            clientSigningKey = clientSigningKey,
            endpointId = endpointId
        )

        private suspend fun connectNodeSig(
            scope: CoroutineScope,
            connection: C2nByteConnection,
            clientId: ClientId,
            expectedNodeSigningKey: BinaryData,
            clientSigningKey: SigningSecretKey,
            endpointId: BinaryData?,
        ): C2nClientSession {
            // The frame channel is opened before the handshake and is reused as the session's
            // incoming stream, so no frame is lost between the two.
            val incomingFrames = scope.incomingChannel(connection)
            try {
                val keyPair = SafeKeyExchange()
                val clientDhPublic = BinaryData.of(keyPair.publicKey.keyBytes)
                val helloNoProof = C2nClientHello(
                    clientId = clientId,
                    clientDhPublic = clientDhPublic,
                    helloNonce = C2nWire.randomNonce(),
                    authMethods = listOf("node_sig"),
                    clientProofSealed = null,
                    padding = C2nWire.randomPadding(),
                    endpointId = endpointId,
                )
                val proofPayload = C2nWire.clientProofPayload(helloNoProof)
                yield()
                // The proof payload is sealed with the client signing key, and the encoded result
                // is what the server receives.
                val proof = BinaryData.of(
                    net.sylerio.crypto2.SealedBox.create(
                        proofPayload.toByteArray().asUByteArray(),
                        clientSigningKey
                    ).encoded
                )
                yield()
                val clientHello = helloNoProof.copy(clientProofSealed = proof)
                connection.send(C2nWire.encodeClientHello(clientHello))

                // The first frame is the server hello, which is decoded without the session cipher
                // because no cipher exists yet.
                val serverHelloBytes = incomingFrames.receive()
                yield()
                val serverHello = C2nWire.decodeServerHello(serverHelloBytes)
                yield()
                require(serverHello.selectedAuthMethod == "node_sig") {
                    "unsupported auth method in server hello: ${serverHello.selectedAuthMethod}"
                }
                val expectedPub = requireNotNull(serverHello.nodeSigningPublicKey) {
                    "missing nodeSigningPublicKey in server hello"
                }
                // The server's key must equal the pinned key byte for byte, otherwise the
                // handshake fails before any signature check.
                require(expectedPub == expectedNodeSigningKey) { "server signing public key mismatch" }
                val serverProof = requireNotNull(serverHello.nodeProofSignature) {
                    "missing nodeProofSignature in server hello"
                }
                val verifyingKey = VerifyingPublicKey(expectedPub.toByteArray().asUByteArray())
                // The signed payload covers both the client hello, including its proof, and the
                // server hello, so the signature is tied to this exchange.
                val serverProofPayload = C2nWire.serverProofPayload(clientHello, serverHello)
                yield()
                val valid = verifyingKey.verify(
                    serverProof.toByteArray().asUByteArray(),
                    serverProofPayload.toByteArray().asUByteArray()
                )
                require(valid) { "invalid node proof signature" }
                yield()

                // The cipher comes from this side's ephemeral key pair and the server's DH public
                // value.
                val cipher = C2nSessionCipher.forClient(keyPair, serverHello.serverDhPublic)
                // Each side sends the transcript hash of both hellos inside an encrypted
                // HANDSHAKE_FINISHED frame. Decrypting the server's frame and matching its hash
                // confirms both sides derived the same state.
                val transcript = C2nWire.transcriptHash(clientHello, serverHello)
                yield()
                val finishedPayload = WireCodec.pack(
                    C2nHandshakeFinished.serializer(),
                    C2nHandshakeFinished(transcript)
                )
                connection.send(cipher.encrypt(C2nFrameType.HANDSHAKE_FINISHED, finishedPayload))

                val encryptedServerFinish = incomingFrames.receive()
                // The server's finish must be the next frame, and any other frame type fails the
                // require.
                val (finishedType, finishedBytes) = cipher.decrypt(encryptedServerFinish)
                yield()
                require(finishedType == C2nFrameType.HANDSHAKE_FINISHED) {
                    "expected HANDSHAKE_FINISHED, got $finishedType"
                }
                val serverFinished = WireCodec.unpack(C2nHandshakeFinished.serializer(), finishedBytes)
                yield()
                require(serverFinished.transcriptHash == transcript) { "transcript mismatch" }

                // The session age limit comes from the server hello and drives sessionAgeJob.
                return C2nClientSession(
                    clientId = clientId,
                    authenticationSigningKey = clientSigningKey,
                    connection = connection,
                    cipher = cipher,
                    incomingFrames = incomingFrames,
                    maxSessionAgeSec = serverHello.maxSessionAgeSec,
                    scope = scope
                )
            } catch (e: Throwable) {
                // A failed handshake also releases the frame channel and the connection.
                incomingFrames.cancel()
                // Close failures are swallowed so that the original handshake error is the one
                // rethrown.
                runCatching { connection.close() }
                throw e
            }
        }

    }
}
