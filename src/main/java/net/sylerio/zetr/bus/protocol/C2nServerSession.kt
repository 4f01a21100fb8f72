/*
 * Runs the server side of one encrypted client session. `accept` does the handshake over the byte
 * connection. It reads the client hello, picks an auth method, checks the client's proof and the
 * authentication callback, and replies with a server hello, signed for node_sig. It then derives
 * the session cipher and trades HANDSHAKE_FINISHED transcript hashes before building the session.
 * The constructor starts two coroutines in the given scope: one decrypts and dispatches incoming
 * frames, the other ends the session at its maximum age. Every outgoing session frame passes
 * through one mutex, and `close()` moves the state to CLOSED.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.SafeKeyExchange
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.trace.ZetrTrace

/**
 * The constructor is private, so a session exists only after `accept` has finished a full
 * handshake.
 */
internal class C2nServerSession private constructor(
    val clientId: ClientId,
    val endpointId: BinaryData?,
    private val connection: C2nByteConnection,
    private val cipher: C2nSessionCipher,
    private val incomingFrames: ReceiveChannel<BinaryData>,
    private val maxSessionAgeSec: Long,
    private val scope: CoroutineScope,
    private val handler: C2nServerHandler,
) {
    /**
     * The state starts as CONNECTED because `accept` builds the session only after both finished
     * frames have been exchanged. Later it becomes DISCONNECTED when the receive loop ends or the
     * age timer fires, or CLOSED through `close()`.
     */
    private val _state = MutableStateFlow(ConnectionState.CONNECTED)
    val connectionState: StateFlow<ConnectionState> = _state

    /**
     * The receive loop's acks and `deliver` calls from other coroutines can send at the same time,
     * so this lock serializes them.
     */
    private val sendMutex = Mutex()

    // Close the transport once the maximum session age has elapsed.
    private val sessionAgeJob: Job = scope.launch {
        // The age is given in seconds, so it is scaled to milliseconds; for example, 3600 seconds
        // becomes a delay of 3,600,000 ms.
        delay(maxSessionAgeSec * 1_000L)
        // If `close()` or the receive loop has already changed the state, this timer leaves it and
        // the connection alone.
        if (_state.value != ConnectionState.CONNECTED) return@launch
        _state.value = ConnectionState.DISCONNECTED
        // Pending frames are dropped without waiting.
        incomingFrames.cancel()
        runCatching { connection.close() }
    }

    /**
     * This job launches as soon as the constructor runs, so frames are processed before `accept`
     * has returned the session to its caller.
     */
    private val receiveJob: Job = scope.launch {
        // Any exception from decrypting, unpacking or handling a frame ends the loop and so ends
        // the whole session.
        val result = runCatching { receiveLoop() }

        // The session was already closed or disconnected elsewhere; nothing to report.
        if (_state.value != ConnectionState.CONNECTED) return@launch

        // When the channel closes normally, the for loop finishes without an exception, so the
        // fallback reason is logged.
        val msg = result.exceptionOrNull()?.message ?: "connection closed"
        // Only the first eight hex characters of the client id are logged.
        ZetrTrace.log("c2n-server-session", "client=${clientId.value.toHex().take(8)} receive-loop ended reason=$msg")

        _state.value = ConnectionState.DISCONNECTED
        incomingFrames.cancel()
        runCatching { connection.close() }
    }

    /**
     * This sends a block to the client through the same locked path as the acks, and the current
     * state is not checked first.
     */
    suspend fun deliver(block: DeliveredClientBlock) {
        sendEncrypted(
            C2nFrameType.DELIVER,
            WireCodec.pack(C2nDeliverFrame.serializer(), C2nDeliverFrame(block))
        )
    }

    /**
     * Calling this again after it has run does nothing. The state is set before the jobs are
     * cancelled, so both jobs see CLOSED and skip their DISCONNECTED handling. The channel is
     * cancelled so the receive loop's for ends, then the receive job is awaited, and only then is
     * the transport closed.
     */
    suspend fun close() {
        if (_state.value == ConnectionState.CLOSED) return
        _state.value = ConnectionState.CLOSED
        sessionAgeJob.cancel()
        incomingFrames.cancel()
        receiveJob.cancelAndJoin()
        runCatching { connection.close() }
    }

    private suspend fun receiveLoop() {
        for (encrypted in incomingFrames) {
            // Yield between frames so other coroutines can make progress.
            yield()

            // The cipher returns the frame type together with the plaintext payload; if it throws,
            // the exception ends the loop.
            val (frameType, payload) = cipher.decrypt(encrypted)
            yield()
            when (frameType) {
                C2nFrameType.PUBLISH -> {
                    val publish = WireCodec.unpack(C2nPublishFrame.serializer(), payload)
                    yield()
                    val err = when {
                        // The block id is checked first, then the sender field. The handler sees a
                        // publish only if both checks pass; otherwise the ack carries the local
                        // error.
                        !publish.presented.hasValidBlockId() -> WireError(
                            code = WireErrorCode.INVALID_REQUEST,
                            message = "publish blockId does not match block payload",
                        )

                        publish.presented.block.from != C2nWire.UNSET_PRINCIPAL_ID -> WireError(
                            code = WireErrorCode.INVALID_REQUEST,
                            message = "publish sender must be empty in C2N payload",
                        )

                        else -> handler.onPublish(publish.presented)
                    }
                    // Every publish gets an ack keyed by its blockId, carrying either the
                    // validation error or the handler's result.
                    val ack = C2nPublishAckFrame(blockId = publish.presented.blockId, error = err)
                    sendEncrypted(
                        C2nFrameType.PUBLISH_ACK,
                        WireCodec.pack(C2nPublishAckFrame.serializer(), ack)
                    )
                }

                C2nFrameType.COMMIT -> {
                    val commit = WireCodec.unpack(C2nCommitFrame.serializer(), payload)
                    yield()
                    // The commit is passed to the handler without any local checks, and the
                    // handler's result is echoed in the ack.
                    val err = handler.onCommit(commit.blockId)
                    val ack = C2nCommitAckFrame(blockId = commit.blockId, error = err)
                    sendEncrypted(
                        C2nFrameType.COMMIT_ACK,
                        WireCodec.pack(C2nCommitAckFrame.serializer(), ack)
                    )
                }

                C2nFrameType.PING -> {
                    // A PING is answered with a PONG that has an empty payload.
                    sendEncrypted(C2nFrameType.PONG, BinaryData.EMPTY)
                }

                // An incoming PONG needs no reply.
                C2nFrameType.PONG -> Unit

                else -> {
                    // An unexpected frame type, such as a second HANDSHAKE_FINISHED, gets an ERROR
                    // frame, but the loop keeps reading.
                    sendEncrypted(
                        C2nFrameType.ERROR,
                        WireCodec.pack(
                            C2nErrorFrame.serializer(),
                            C2nErrorFrame(
                                WireError(
                                    code = WireErrorCode.INVALID_REQUEST,
                                    message = "unsupported frame type for server: $frameType",
                                )
                            )
                        )
                    )
                }
            }
        }
    }

    private suspend fun sendEncrypted(frameType: C2nFrameType, payload: BinaryData) {
        sendMutex.withLock {
            // Encrypting inside the lock keeps the cipher's order the same as the order frames go
            // onto the wire.
            val encrypted = cipher.encrypt(frameType, payload)
            connection.send(encrypted)
        }
    }

    companion object {
        suspend fun accept(
            scope: CoroutineScope,
            connection: C2nByteConnection,
            handler: C2nServerHandler,
            supportedAuthMethods: Set<String> = setOf("node_sig"),
            authenticateClient: suspend (ClientId, String) -> Boolean = { _, _ -> false },
            verifyClientProof: suspend (ClientId, BinaryData, BinaryData) -> Boolean = { _, _, _ -> false },
            onClientAuthenticated: (ClientId) -> Unit = {},
            nodeSigningSecretKey: SigningSecretKey? = null,
            maxSessionAgeSec: Long = C2nWire.DEFAULT_MAX_SESSION_AGE_SEC,
        ): C2nServerSession {
            // An empty method set could never match a client hello, so it is rejected up front.
            require(supportedAuthMethods.isNotEmpty()) { "supportedAuthMethods must not be empty" }
            require("none" !in supportedAuthMethods) { "insecure auth method 'none' is disabled" }
            val incomingFrames = scope.incomingChannel(connection)
            yield()
            val clientHello = C2nWire.decodeClientHello(incomingFrames.receive())
            yield()
            // The first method in the client's list that the server supports is chosen, so the
            // client's order decides ties.
            val method = clientHello.authMethods.firstOrNull { it in supportedAuthMethods }
                ?: throw C2nProtocolException("no mutually supported auth method")
            require(method != "none") { "insecure auth method 'none' is disabled" }
            if (method == "node_sig") {
                val clientSig = clientHello.clientProofSealed
                    ?: throw IllegalArgumentException("clientProofSealed is required for node_sig auth")
                // The client's proof covers its hello without the proof field, so that field is
                // nulled before the payload is rebuilt for checking.
                val unsignedHello = clientHello.copy(clientProofSealed = null)
                val payload = C2nWire.clientProofPayload(unsignedHello)
                yield()
                val ok = verifyClientProof(clientHello.clientId, clientSig, payload)
                if (!ok) throw C2nProtocolException("client signed proof is invalid")
                yield()
            }
            // The authentication callback runs for every method, after the proof check when
            // node_sig is used. The defaults reject every client.
            if (!authenticateClient(clientHello.clientId, method)) {
                throw C2nProtocolException("client authentication failed for method: $method")
            }

            val exchange = SafeKeyExchange()
            val unsignedServerHello = C2nServerHello(
                serverDhPublic = BinaryData.of(exchange.publicKey.keyBytes),
                helloNonce = C2nWire.randomNonce(),
                selectedAuthMethod = method,
                maxSessionAgeSec = maxSessionAgeSec,
                padding = C2nWire.randomPadding(),
            )

            // For node_sig, the server signs over the client hello and the unsigned server hello.
            // It then attaches its verifying key and the signature.
            val serverHello = if (method == "node_sig") {
                val signer = nodeSigningSecretKey
                    ?: throw IllegalArgumentException("nodeSigningSecretKey is required for node_sig auth")
                val serverKey = BinaryData.of(signer.verifyingKey.keyBytes)
                val proofPayload = C2nWire.serverProofPayload(clientHello, unsignedServerHello)
                yield()
                val serverSignature = BinaryData.of(signer.sign(proofPayload.toByteArray().asUByteArray()))
                yield()
                unsignedServerHello.copy(
                    nodeSigningPublicKey = serverKey,
                    nodeProofSignature = serverSignature,
                )
            } else {
                unsignedServerHello
            }
            // The server hello is sent without the session cipher, because the cipher is derived
            // only after it.
            connection.send(C2nWire.encodeServerHello(serverHello))
            val cipher = C2nSessionCipher.forServer(
                serverKx = exchange,
                clientDhPublic = clientHello.clientDhPublic,
            )
            // The transcript covers the final server hello, including any signature fields.
            val transcriptHash = C2nWire.transcriptHash(clientHello, serverHello)
            yield()

            // The next frame must be the client's encrypted finished frame; any other type fails
            // the check below.
            val clientFinishedBytes = incomingFrames.receive()
            val (finishedType, finishedPayload) = cipher.decrypt(clientFinishedBytes)
            yield()
            require(finishedType == C2nFrameType.HANDSHAKE_FINISHED) {
                "expected HANDSHAKE_FINISHED, got $finishedType"
            }
            val clientFinished = WireCodec.unpack(C2nHandshakeFinished.serializer(), finishedPayload)
            yield()
            require(clientFinished.transcriptHash == transcriptHash) { "client transcript mismatch" }

            // The server returns the same transcript hash so the client can confirm that both
            // sides saw identical hellos.
            connection.send(
                cipher.encrypt(
                    C2nFrameType.HANDSHAKE_FINISHED,
                    WireCodec.pack(
                        C2nHandshakeFinished.serializer(),
                        C2nHandshakeFinished(transcriptHash)
                    )
                )
            )
            // The callback runs only after both finished frames have been exchanged; any earlier
            // failure throws out of `accept` instead.
            onClientAuthenticated(clientHello.clientId)

            return C2nServerSession(
                clientId = clientHello.clientId,
                endpointId = clientHello.endpointId,
                connection = connection,
                cipher = cipher,
                incomingFrames = incomingFrames,
                maxSessionAgeSec = maxSessionAgeSec,
                scope = scope,
                handler = handler,
            )
        }
    }
}
