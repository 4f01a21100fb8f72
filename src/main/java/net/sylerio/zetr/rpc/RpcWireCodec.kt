/*
 * Turns Command.Invocation and Command.Result values into tagged byte payloads and back. Encoding
 * packs the message with Bipack and, when signing keys are passed, wraps the packed bytes in a
 * SealedBox signed by every key. Decoding reads the tag, unwraps the SealedBox for signed
 * payloads, and returns the message together with the wire type and the public key bytes of its
 * signers as principal ids.
 */
package net.sylerio.zetr.rpc

import kotlin.collections.emptyList
import kotlin.collections.emptySet
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.toBinaryData

/**
 * Wire format: the first byte is the [RpcWireType] code, the rest is either the plain
 * packed message or a packed [SealedBox] holding it together with the signatures.
 */
@OptIn(ExperimentalUnsignedTypes::class)
object RpcWireCodec {

    fun encodeInvocation(invocation: Command.Invocation, signers: List<SigningSecretKey> = emptyList()): BinaryData =
        encodePayload(BipackEncoder.encode(Command.Invocation.serializer(), invocation).toBinaryData(), signers)

    fun decodeInvocation(payload: BinaryData): DecodedRpcMessage<Command.Invocation> =
        decodePayload(payload) { raw ->
            BipackDecoder.decode(raw.unsafeByteArray.toDataSource(), Command.Invocation.serializer())
        }

    fun encodeResult(result: Command.Result, signers: List<SigningSecretKey> = emptyList()): BinaryData =
        encodePayload(BipackEncoder.encode(Command.Result.serializer(), result).toBinaryData(), signers)

    fun decodeResult(payload: BinaryData): DecodedRpcMessage<Command.Result> =
        decodePayload(payload) { raw -> BipackDecoder.decode(Command.Result.serializer(), raw.unsafeByteArray) }

    private fun <T> decodePayload(
        payload: BinaryData,
        decode: (BinaryData) -> T,
    ): DecodedRpcMessage<T> {
        // A payload holding only the tag byte passes this check and hands an empty body to the
        // decoder.
        require(payload.size >= 1) { "rpc payload is empty" }
        val bytes = payload.toByteArray()
        // Unknown tags throw IllegalArgumentException here, before any body bytes are decoded.
        val type = RpcWireType.fromCode(bytes[0])
        // The body is everything after the tag, e.g. [1, 7, 9] gives [7, 9].
        val body = BinaryData.of(bytes.copyOfRange(1, bytes.size))
        return when (type) {
            RpcWireType.PLAIN -> DecodedRpcMessage(
                body = decode(body),
                wireType = type,
                signedById = emptySet(),
            )

            RpcWireType.SIGNED -> {
                val sealed = BipackDecoder.decode(body.unsafeByteArray.toDataSource(), SealedBox.serializer())
                DecodedRpcMessage(
                    body = decode(sealed.message.toByteArray().toBinaryData()),
                    wireType = type,
                    signedById = sealed.signedByKeys.mapTo(LinkedHashSet()) { key ->
                        PrincipalId(BinaryData.of(key.keyBytes.asByteArray()))
                    },
                )
            }
        }
    }

    private fun encodePayload(payload: BinaryData, signers: List<SigningSecretKey>): BinaryData {
        // An empty signer list selects PLAIN; one or more keys select SIGNED.
        val type = if (signers.isEmpty()) RpcWireType.PLAIN else RpcWireType.SIGNED
        val body = if (signers.isEmpty()) {
            payload.toByteArray()
        } else {
            SealedBox.create(payload.toByteArray().asUByteArray(), *signers.toTypedArray()).encoded.asByteArray()
        }
        // Prepends the tag: PLAIN with packed bytes [5, 6] yields [0, 5, 6].
        return BinaryData.of(byteArrayOf(type.code) + body)
    }
}
