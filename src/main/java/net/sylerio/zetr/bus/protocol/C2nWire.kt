package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.blake2b
import net.sylerio.crypto2.randomUBytes

/**
 * Concatenates the two byte sequences. Used to build the hash inputs for the keystream.
 */
internal operator fun BinaryData.plus(other: BinaryData): BinaryData =
    BinaryData.of(this.toByteArray() + other.toByteArray())

object C2nWire {
    const val PROTOCOL_VERSION: Int = 1
    // 60 * 60 * 24 * 31 = 2,678,400 seconds, which is 31 days.
    const val DEFAULT_MAX_SESSION_AGE_SEC: Long = 60 * 60 * 24 * 31

    val UNSET_CLIENT_ID: ClientId = ClientId(BinaryData.EMPTY)
    val UNSET_PRINCIPAL_ID: PrincipalId = PrincipalId(BinaryData.EMPTY)

    private val HELLO_MASK_CONTEXT: BinaryData =
        BinaryData.fromUtf8("zetr:c2n:hello-mask:v1")

    fun randomNonce(size: Int = 16): BinaryData {
        require(size > 0) { "nonce size must be > 0" }
        return BinaryData.of(randomUBytes(size))
    }

    fun randomPadding(maxBytes: Int = 255): BinaryData {
        require(maxBytes >= 0) { "maxBytes must be >= 0" }
        if (maxBytes == 0) return BinaryData.EMPTY
        // A random byte 0..255 taken modulo maxBytes + 1. With the default 255 the length is the
        // byte itself, so from 0 to 255.
        val len = (randomUBytes(1)[0].toInt() and 0xFF) % (maxBytes + 1)
        if (len == 0) return BinaryData.EMPTY
        return BinaryData.of(randomUBytes(len))
    }

    fun encodeClientHello(
        hello: C2nClientHello,
        maskNonce: BinaryData = randomNonce(),
    ): BinaryData {
        // Validation runs before packing, so a hello that the peer's decode would reject is never
        // encoded.
        validateClientHello(hello)
        val raw = WireCodec.pack(C2nClientHello.serializer(), hello)
        return maskHello(raw, maskNonce)
    }

    fun decodeClientHello(masked: BinaryData): C2nClientHello {
        // The hello is unmasked first and then validated. Malformed or unsupported input fails
        // with IllegalArgumentException instead of returning a hello.
        val raw = unmaskHello(masked)
        val hello = WireCodec.unpack(C2nClientHello.serializer(), raw)
        validateClientHello(hello)
        return hello
    }

    fun encodeServerHello(
        hello: C2nServerHello,
        maskNonce: BinaryData = randomNonce(),
    ): BinaryData {
        validateServerHello(hello)
        val raw = WireCodec.pack(C2nServerHello.serializer(), hello)
        return maskHello(raw, maskNonce)
    }

    fun decodeServerHello(masked: BinaryData): C2nServerHello {
        val raw = unmaskHello(masked)
        val hello = WireCodec.unpack(C2nServerHello.serializer(), raw)
        validateServerHello(hello)
        return hello
    }

    fun transcriptHash(
        clientHello: C2nClientHello,
        serverHello: C2nServerHello,
    ): BinaryData {
        // The hash covers both hellos as packed. Changing any field of either hello changes the
        // result.
        return WireCodec.hash(
            WireCodec.pack(
                C2nHandshakeTranscript.serializer(),
                C2nHandshakeTranscript(clientHello, serverHello),
            ),
        )
    }

    fun serverProofPayload(
        clientHello: C2nClientHello,
        serverHello: C2nServerHello,
    ): BinaryData {
        // The protocol version and selected method come from the server hello. The identity, DH
        // key and nonce come from each side, binding the proof to this exact exchange.
        return WireCodec.pack(
            C2nServerProofPayload.serializer(),
            C2nServerProofPayload(
                protocolVersion = serverHello.protocolVersion,
                clientId = clientHello.clientId,
                clientDhPublic = clientHello.clientDhPublic,
                clientHelloNonce = clientHello.helloNonce,
                serverDhPublic = serverHello.serverDhPublic,
                serverHelloNonce = serverHello.helloNonce,
                selectedAuthMethod = serverHello.selectedAuthMethod,
            ),
        )
    }

    fun clientProofPayload(clientHello: C2nClientHello): BinaryData {
        return WireCodec.pack(
            C2nClientProofPayload.serializer(),
            C2nClientProofPayload(
                protocolVersion = clientHello.protocolVersion,
                clientId = clientHello.clientId,
                clientDhPublic = clientHello.clientDhPublic,
                clientHelloNonce = clientHello.helloNonce,
            ),
        )
    }

    private fun validateClientHello(hello: C2nClientHello) {
        require(hello.protocolVersion == PROTOCOL_VERSION) {
            "unsupported client hello protocolVersion: ${hello.protocolVersion}"
        }
        hello.endpointId?.let {
            require(it.size > 0) { "endpointId must not be empty" }
        }
        require(hello.clientDhPublic.size > 0) { "clientDhPublic must not be empty" }
        require(hello.helloNonce.size > 0) { "helloNonce must not be empty" }
        require(hello.authMethods.isNotEmpty()) { "authMethods must not be empty" }
        // 'none' is refused even when other methods are also offered.
        require("none" !in hello.authMethods) { "insecure auth method 'none' is disabled" }
        // node_sig needs a sealed client proof that is present and non-empty.
        if ("node_sig" in hello.authMethods) {
            require(hello.clientProofSealed != null && hello.clientProofSealed.size > 0) {
                "clientProofSealed must be present for node_sig auth"
            }
        }
    }

    private fun validateServerHello(hello: C2nServerHello) {
        require(hello.protocolVersion == PROTOCOL_VERSION) {
            "unsupported server hello protocolVersion: ${hello.protocolVersion}"
        }
        require(hello.serverDhPublic.size > 0) { "serverDhPublic must not be empty" }
        require(hello.helloNonce.size > 0) { "helloNonce must not be empty" }
        require(hello.selectedAuthMethod.isNotBlank()) { "selectedAuthMethod must not be blank" }
        require(hello.maxSessionAgeSec > 0) { "maxSessionAgeSec must be > 0" }
        // node_sig needs both the node signing key and the proof signature.
        if (hello.selectedAuthMethod == "node_sig") {
            require(hello.nodeSigningPublicKey != null && hello.nodeSigningPublicKey.size > 0) {
                "nodeSigningPublicKey must be present for node_sig auth"
            }
            require(hello.nodeProofSignature != null && hello.nodeProofSignature.size > 0) {
                "nodeProofSignature must be present for node_sig auth"
            }
        }
    }

    private fun maskHello(
        rawHello: BinaryData,
        maskNonce: BinaryData,
    ): BinaryData {
        require(maskNonce.size > 0) { "maskNonce must not be empty" }
        val masked = xorWithKeystream(rawHello, maskNonce)
        // The nonce is packed in clear next to the masked bytes, so the receiver needs no shared
        // key to unmask.
        return WireCodec.pack(
            C2nMaskedHello.serializer(),
            C2nMaskedHello(maskNonce, masked),
        )
    }

    private fun unmaskHello(masked: BinaryData): BinaryData {
        val envelope = WireCodec.unpack(C2nMaskedHello.serializer(), masked)
        require(envelope.maskNonce.size > 0) { "maskNonce must not be empty" }
        // XOR with the same keystream is its own inverse, so unmasking reuses the masking routine.
        return xorWithKeystream(envelope.maskedPayload, envelope.maskNonce)
    }

    // XORs the payload with a keystream of blake2b blocks derived from the nonce,
    // the mask context and a big-endian block counter.
    private fun xorWithKeystream(payload: BinaryData, maskNonce: BinaryData): BinaryData {
        val input = payload.toByteArray()
        val out = ByteArray(input.size)
        // The seed depends on both the nonce and the fixed context. A different nonce yields an
        // unrelated keystream.
        val seed = blake(maskNonce + HELLO_MASK_CONTEXT)

        var keystream = ByteArray(0)
        var keystreamPos = 0
        var counter = 0
        for (i in input.indices) {
            // The keystream starts empty, so the first byte pulls block 0. Each block is used up
            // before the counter advances. An empty payload computes no blocks and returns empty
            // bytes.
            if (keystreamPos >= keystream.size) {
                keystream = blake(seed + counterBytes(counter++)).toByteArray()
                keystreamPos = 0
            }
            out[i] = (input[i].toInt() xor keystream[keystreamPos].toInt()).toByte()
            keystreamPos++
        }
        return BinaryData.of(out)
    }

    private fun blake(data: BinaryData): BinaryData =
        BinaryData.of(blake2b(data.toByteArray().asUByteArray()))

    private fun counterBytes(counter: Int): BinaryData {
        // Big-endian: counter 1 becomes 00 00 00 01, and 258 becomes 00 00 01 02.
        val bytes = byteArrayOf(
            (counter ushr 24).toByte(),
            (counter ushr 16).toByte(),
            (counter ushr 8).toByte(),
            counter.toByte(),
        )
        return BinaryData.of(bytes)
    }
}
