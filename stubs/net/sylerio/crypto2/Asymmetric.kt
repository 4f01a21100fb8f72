// Stand-in for the maker's crypto2 library (package net.sylerio.crypto2), written from the project's
// callers only; the cryptographic work is done by BouncyCastle (bcprov-jdk18on).
//
// This file: X25519 public-key encryption, DecryptingSecretKey, EncryptingPublicKey and
// Asymmetric.Message.
package net.sylerio.crypto2

import kotlinx.serialization.Serializable

/**
 * X25519 secret key: [keyBytes] is the raw 32-byte scalar. Decrypts [Asymmetric.Message]s sent to
 * its [publicKey]; its [id] is the id of that public key.
 *
 * Serialized as its scalar bytes (a UByteArray field), with any kotlinx format.
 */
@Serializable
class DecryptingSecretKey private constructor(val keyBytes: UByteArray) : DecryptingKey {

    init {
        require(keyBytes.size == KEY_LENGTH) { "X25519 secret key must be $KEY_LENGTH bytes, got ${keyBytes.size}" }
    }

    val publicKey: EncryptingPublicKey by lazy {
        EncryptingPublicKey(x25519PublicOf(keyBytes.asByteArray()).asUByteArray())
    }

    override val id: KeyId get() = publicKey.id

    /** Opens an encoded [Asymmetric.Message]; throws if it is not for this key or was altered. */
    override fun decrypt(cipherData: UByteArray): UByteArray =
        Asymmetric.Message.decode(cipherData).open(this)

    companion object {
        private const val KEY_LENGTH = 32

        /** A fresh random key pair. */
        fun new(): DecryptingSecretKey = DecryptingSecretKey(newX25519Secret().asUByteArray())
    }
}

/** X25519 public key, 32 bytes. */
class EncryptingPublicKey(val keyBytes: UByteArray) {

    init {
        require(keyBytes.size == 32) { "X25519 public key must be 32 bytes, got ${keyBytes.size}" }
    }

    val id: KeyId by lazy { KeyId(keyFingerprint("x25519", keyBytes.asByteArray()), null) }

    /**
     * Authenticated public-key encryption of [plainData] from [senderKey] to this key. The
     * result names the sender's public key in clear. [randomFill] adds hidden random-length
     * padding, as in [SymmetricKey.encrypt].
     */
    fun encryptMessage(
        plainData: UByteArray,
        senderKey: DecryptingSecretKey,
        randomFill: IntRange? = null,
    ): Asymmetric.Message {
        val sender = senderKey.publicKey
        val key = Asymmetric.boxKey(senderKey.keyBytes.asByteArray(), keyBytes.asByteArray(), sender, this)
        val nonce = randomUBytes(XChaCha20Poly1305.NONCE_LENGTH).asByteArray()
        val box = XChaCha20Poly1305.seal(key, nonce, PaddingFrame.wrap(plainData.asByteArray(), randomFill))
        return Asymmetric.Message(sender, nonce, box)
    }
}

object Asymmetric {

    /**
     * Public-key box. Encoded layout (frozen): `sender public key(32) || nonce(24) || ciphertext`,
     * the ciphertext being XChaCha20-Poly1305 (tag included) of the padding frame, under the key
     * `BLAKE2b-256("crypto2:box:v1" || X25519(secret, peer public) || sender pk || recipient pk)`.
     */
    class Message internal constructor(
        val senderPublicKey: EncryptingPublicKey,
        private val nonce: ByteArray,
        private val box: ByteArray,
    ) {
        val encoded: UByteArray by lazy {
            (senderPublicKey.keyBytes.asByteArray() + nonce + box).asUByteArray()
        }

        internal fun open(recipient: DecryptingSecretKey): UByteArray {
            val key = boxKey(
                recipient.keyBytes.asByteArray(),
                senderPublicKey.keyBytes.asByteArray(),
                senderPublicKey,
                recipient.publicKey,
            )
            return PaddingFrame.unwrap(XChaCha20Poly1305.open(key, nonce, box)).asUByteArray()
        }

        companion object {
            private const val HEADER = 32 + XChaCha20Poly1305.NONCE_LENGTH

            /** Parses an [encoded] message without any key; throws [Crypto2Exception] if it is malformed. */
            fun decode(encoded: UByteArray): Message {
                if (encoded.size < HEADER + XChaCha20Poly1305.TAG_LENGTH + 1)
                    throw Crypto2Exception("not an asymmetric message: too short (${encoded.size} bytes)")
                val bytes = encoded.asByteArray()
                return Message(
                    EncryptingPublicKey(bytes.copyOfRange(0, 32).asUByteArray()),
                    bytes.copyOfRange(32, HEADER),
                    bytes.copyOfRange(HEADER, bytes.size),
                )
            }
        }
    }

    internal fun boxKey(
        ownSecret: ByteArray,
        peerPublic: ByteArray,
        sender: EncryptingPublicKey,
        recipient: EncryptingPublicKey,
    ): ByteArray = blake2bParts(
        32,
        "crypto2:box:v1".encodeToByteArray(),
        x25519Agreement(ownSecret, peerPublic),
        sender.keyBytes.asByteArray(),
        recipient.keyBytes.asByteArray(),
    )
}
