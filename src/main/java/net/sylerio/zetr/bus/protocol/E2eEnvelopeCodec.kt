/*
 * Seals payloads into an encrypted, tagged envelope and opens them again. seal derives a 32-byte
 * wrap key from the shared key, both principals and the block's ports. It then encrypts under a
 * random nonce, hashes the context, nonce and ciphertext into a tag, and prefixes the packed
 * envelope with a marker. open undoes these steps in reverse and returns null at the first one
 * that fails. Both ends must use the same shared key, port and fromPort, because all three feed
 * both the key and the tag.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b

object E2eEnvelopeCodec {
    private val marker = BinaryData.fromUtf8("ZE2E1")
    private val macDomain = BinaryData.fromUtf8("zetr:e2e:mac:v1")

    fun isProtectedPayload(payload: BinaryData): Boolean {
        // A payload that is only the marker, or shorter, does not count as protected, so at least
        // one byte must follow the marker.
        if (payload.size <= marker.size) return false
        val head = payload.toByteArray().copyOfRange(0, marker.size)
        return head.contentEquals(marker.toByteArray())
    }

    fun seal(
        plainPayload: BinaryData,
        block: ClientBlock,
        sender: PrincipalId,
        recipient: PrincipalId,
        sharedKey: BinaryData,
        senderEphemeralPublic: BinaryData? = null,
        recipientPrekeyId: BinaryData? = null,
        recipientPrekeyClaimId: BinaryData? = null,
        wrappedSharedKey: BinaryData? = null,
    ): BinaryData {
        // Each call draws a fresh nonce, so sealing the same payload twice gives different
        // ciphertexts.
        val nonce = BinaryData.random(SymmetricKey.nonceLength)
        val wrapKey = deriveWrapKey(sharedKey, sender, recipient, block.port, block.fromPort)
        val key = SymmetricKey(wrapKey.toByteArray().asUByteArray())
        val ciphertext = BinaryData.of(
            key.encryptWithNonce(
                plainPayload.toByteArray().asUByteArray(),
                nonce.toByteArray().asUByteArray(),
                null
            )
        )
        // The optional handshake fields are part of the tag input, so changing any of them after
        // sealing makes open reject the envelope.
        val mac = buildMac(sender, recipient, senderEphemeralPublic, recipientPrekeyId, recipientPrekeyClaimId, wrappedSharedKey, nonce, ciphertext, sharedKey, block.port, block.fromPort)
        val envelope = E2eEnvelope(
            sender = sender,
            recipient = recipient,
            senderEphemeralPublic = senderEphemeralPublic,
            recipientPrekeyId = recipientPrekeyId,
            recipientPrekeyClaimId = recipientPrekeyClaimId,
            wrappedSharedKey = wrappedSharedKey,
            nonce = nonce,
            ciphertext = ciphertext,
            mac = mac
        )
        // The result is the marker followed by the packed envelope, and both isProtectedPayload
        // and open depend on this layout.
        return marker + WireCodec.pack(E2eEnvelope.serializer(), envelope)
    }

    fun open(payload: BinaryData, block: ClientBlock, myId: PrincipalId, sharedKey: BinaryData): BinaryData? {
        if (!isProtectedPayload(payload)) return null
        // A malformed envelope yields null, like decodeEnvelope.
        val envelope = runCatching {
            WireCodec.unpack(
                E2eEnvelope.serializer(),
                BinaryData.of(payload.toByteArray().copyOfRange(marker.size, payload.size))
            )
        }.getOrNull() ?: return null
        // An envelope addressed to another principal is rejected before any key is derived.
        if (envelope.recipient != myId) return null
        val calculatedMac = buildMac(envelope.sender, envelope.recipient, envelope.senderEphemeralPublic, envelope.recipientPrekeyId, envelope.recipientPrekeyClaimId, envelope.wrappedSharedKey, envelope.nonce, envelope.ciphertext, sharedKey, block.port, block.fromPort)
        // The tag is checked before decryption, so ciphertext whose tag does not match never
        // reaches decryptWithNonce.
        if (!constantTimeEquals(calculatedMac, envelope.mac)) return null
        val wrapKey = deriveWrapKey(sharedKey, envelope.sender, envelope.recipient, block.port, block.fromPort)
        // If decryption or key construction throws, the exception is caught and open returns null.
        return runCatching {
            val key = SymmetricKey(wrapKey.toByteArray().asUByteArray())
            BinaryData.of(
                key.decryptWithNonce(
                    envelope.ciphertext.toByteArray().asUByteArray(),
                    envelope.nonce.toByteArray().asUByteArray()
                )
            )
        }.getOrNull()
    }

    /**
     * Unlike open, this checks neither recipient nor tag and decrypts nothing.
     */
    fun decodeEnvelope(payload: BinaryData): E2eEnvelope? {
        if (!isProtectedPayload(payload)) return null
        return runCatching {
            WireCodec.unpack(
                E2eEnvelope.serializer(),
                BinaryData.of(payload.toByteArray().copyOfRange(marker.size, payload.size))
            )
        }.getOrNull()
    }

    private fun deriveWrapKey(
        sharedKey: BinaryData,
        sender: PrincipalId,
        recipient: PrincipalId,
        port: UShort,
        fromPort: UShort,
    ): BinaryData {
        // Ports are written as decimal text, so port 5 with fromPort 7 gives "5:7" while the
        // swapped pair gives "7:5", which yields a different key.
        val salt = WireCodec.hash(
            BinaryData.fromUtf8("zetr:e2e:wrap:v1") + sharedKey + sender.value + recipient.value +
                BinaryData.fromUtf8("$port:$fromPort")
        )
        // The first 32 bytes of the hash become the symmetric key.
        return salt.take(32)
    }

    private fun buildMac(
        sender: PrincipalId,
        recipient: PrincipalId,
        senderEphemeralPublic: BinaryData?,
        recipientPrekeyId: BinaryData?,
        recipientPrekeyClaimId: BinaryData?,
        wrappedSharedKey: BinaryData?,
        nonce: BinaryData,
        ciphertext: BinaryData,
        sharedKey: BinaryData,
        port: UShort,
        fromPort: UShort,
    ): BinaryData {
        // A null optional field adds nothing to the input, so it produces the same tag as an empty
        // field.
        val macInput = macDomain + sharedKey + sender.value + recipient.value +
            (senderEphemeralPublic ?: BinaryData.EMPTY) +
            (recipientPrekeyId ?: BinaryData.EMPTY) +
            (recipientPrekeyClaimId ?: BinaryData.EMPTY) +
            (wrappedSharedKey ?: BinaryData.EMPTY) +
            BinaryData.fromUtf8("$port:$fromPort") +
            nonce + ciphertext
        // The tag is a plain BLAKE2b digest, and the shared key reaches it only as part of the
        // hashed input.
        return BinaryData.of(blake2b(macInput.toByteArray().asUByteArray()))
    }

    /**
     * Every position up to the longer length is compared without stopping early. A size mismatch
     * alone sets diff: sizes 32 and 31 give 32 xor 31 = 63.
     */
    private fun constantTimeEquals(a: BinaryData, b: BinaryData): Boolean {
        val aa = a.toByteArray()
        val bb = b.toByteArray()
        val maxSize = maxOf(aa.size, bb.size)
        var diff = aa.size xor bb.size
        for (i in 0 until maxSize) {
            // Positions past the end of the shorter array count as zero, and masking with 0xFF
            // keeps each value in the range 0..255.
            val av = if (i < aa.size) aa[i].toInt() and 0xFF else 0
            val bv = if (i < bb.size) bb[i].toInt() and 0xFF else 0
            diff = diff or (av xor bv)
        }
        return diff == 0
    }
}
