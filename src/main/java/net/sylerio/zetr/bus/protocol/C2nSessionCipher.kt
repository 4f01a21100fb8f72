/*
 * Holds a session key derived from a key exchange and numbers every frame per direction. The
 * factories derive the key from the peer's public key, on the client or server side. Encrypt packs
 * a sequence number, frame type and payload, then encrypts the result. Decrypt reverses this and
 * rejects any frame whose number is not exactly one past the last accepted one.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SafeKeyExchange

class C2nSessionCipher private constructor(
    private val sessionKey: SafeKeyExchange.SessionKey,
) {
    private var sendSeq = 0L
    private var recvSeq = 0L

    fun encrypt(frameType: C2nFrameType, payload: BinaryData): BinaryData {
        // Incrementing before packing makes the first frame carry 1, which is the value decrypt
        // expects first, since recvSeq starts at 0.
        sendSeq += 1
        val plain = WireCodec.pack(
            C2nEncryptedFrame.serializer(),
            C2nEncryptedFrame(sendSeq, frameType, payload),
        )
        return BinaryData.of(sessionKey.encrypt(plain.toByteArray().asUByteArray()).asByteArray())
    }

    fun decrypt(encrypted: BinaryData): Pair<C2nFrameType, BinaryData> {
        val plain = BinaryData.of(sessionKey.decrypt(encrypted.toByteArray().asUByteArray()).asByteArray())
        val frame = WireCodec.unpack(C2nEncryptedFrame.serializer(), plain)
        if (frame.seqNo != recvSeq + 1) {
            throw C2nProtocolException("invalid encrypted frame sequence: expected ${recvSeq + 1}, got ${frame.seqNo}")
        }
        recvSeq = frame.seqNo
        return frame.frameType to frame.payload
    }

    companion object {
        fun forClient(clientKx: SafeKeyExchange, serverDhPublic: BinaryData): C2nSessionCipher {
            return C2nSessionCipher(
                clientKx.clientSessionKey(
                    SafeKeyExchange.PublicKey(serverDhPublic.toByteArray().asUByteArray())
                )
            )
        }

        fun forServer(serverKx: SafeKeyExchange, clientDhPublic: BinaryData): C2nSessionCipher {
            return C2nSessionCipher(
                serverKx.serverSessionKey(
                    SafeKeyExchange.PublicKey(clientDhPublic.toByteArray().asUByteArray())
                )
            )
        }
    }
}
