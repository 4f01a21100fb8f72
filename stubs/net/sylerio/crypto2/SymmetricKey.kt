// Stand-in for the maker's crypto2 library (package net.sylerio.crypto2), written from the project's
// callers only; the cryptographic work is done by BouncyCastle (bcprov-jdk18on).
//
// This file: SymmetricKey, an XChaCha20-Poly1305 secret-box key.
package net.sylerio.crypto2

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 32-byte secret key for XChaCha20-Poly1305 (24-byte nonce, 16-byte tag, no associated data).
 *
 * Layouts (frozen):
 * - [encryptWithNonce]: `AEAD(key, nonce, frame)` = ciphertext || tag, where frame is
 *   `varint(padLength) || plain || padding` (so an unpadded message costs 1 + 16 bytes);
 * - [encrypt]: `nonce(24) || encryptWithNonce(...)` with a fresh random nonce.
 *
 * Serialized as its key bytes (a UByteArray field), with any kotlinx format.
 */
@Serializable
class SymmetricKey(private val keyBytes: UByteArray) : EncryptingKey, DecryptingKey {

    @Transient
    private var derivation: KeyDerivationParams? = null

    internal constructor(keyBytes: UByteArray, derivation: KeyDerivationParams) : this(keyBytes) {
        this.derivation = derivation
    }

    init {
        require(keyBytes.size == KEY_LENGTH) { "symmetric key must be $KEY_LENGTH bytes, got ${keyBytes.size}" }
    }

    override val id: KeyId by lazy { KeyId(keyFingerprint("sym", keyBytes.asByteArray()), derivation) }

    /** [nonce] must be [nonceLength] bytes and must never repeat under one key. */
    fun encryptWithNonce(plainData: UByteArray, nonce: UByteArray, randomFill: IntRange? = null): UByteArray =
        XChaCha20Poly1305.seal(
            keyBytes.asByteArray(),
            nonce.asByteArray(),
            PaddingFrame.wrap(plainData.asByteArray(), randomFill),
        ).asUByteArray()

    /** Throws [Crypto2Exception] if the data was altered or the key/nonce is wrong. */
    fun decryptWithNonce(cipherData: UByteArray, nonce: UByteArray): UByteArray =
        PaddingFrame.unwrap(
            XChaCha20Poly1305.open(keyBytes.asByteArray(), nonce.asByteArray(), cipherData.asByteArray())
        ).asUByteArray()

    override fun encrypt(plainData: UByteArray, randomFill: IntRange?): UByteArray {
        val nonce = randomUBytes(nonceLength)
        return nonce + encryptWithNonce(plainData, nonce, randomFill)
    }

    override fun decrypt(cipherData: UByteArray): UByteArray {
        if (cipherData.size < nonceLength + XChaCha20Poly1305.TAG_LENGTH)
            throw Crypto2Exception("ciphertext is too short")
        return decryptWithNonce(
            cipherData.copyOfRange(nonceLength, cipherData.size),
            cipherData.copyOfRange(0, nonceLength),
        )
    }

    companion object {
        internal const val KEY_LENGTH = XChaCha20Poly1305.KEY_LENGTH

        /** Nonce length of [encryptWithNonce]: 24 bytes. */
        const val nonceLength: Int = XChaCha20Poly1305.NONCE_LENGTH

        /** A fresh random key. */
        fun new(): SymmetricKey = SymmetricKey(randomUBytes(KEY_LENGTH))
    }
}
