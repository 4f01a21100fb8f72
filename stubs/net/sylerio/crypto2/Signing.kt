// Stand-in for the maker's crypto2 library (package net.sylerio.crypto2), written from the project's
// callers only; the cryptographic work is done by BouncyCastle (bcprov-jdk18on).
//
// This file: Ed25519 keys, SigningSecretKey and VerifyingPublicKey.
package net.sylerio.crypto2

import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * Ed25519 signing key. [keyBytes] is the 64-byte form `seed(32) || public key(32)`; the
 * constructor rejects other lengths and a public half that does not match the seed.
 */
class SigningSecretKey(val keyBytes: UByteArray) {

    init {
        require(keyBytes.size == KEY_LENGTH) { "Ed25519 secret key must be $KEY_LENGTH bytes, got ${keyBytes.size}" }
        val derived = ByteArray(Ed25519.PUBLIC_KEY_SIZE)
        Ed25519.generatePublicKey(keyBytes.asByteArray(), 0, derived, 0)
        require(derived.contentEquals(keyBytes.asByteArray().copyOfRange(Ed25519.SECRET_KEY_SIZE, KEY_LENGTH))) {
            "Ed25519 secret key: the public half does not match the seed"
        }
    }

    val verifyingKey: VerifyingPublicKey =
        VerifyingPublicKey(keyBytes.copyOfRange(Ed25519.SECRET_KEY_SIZE, KEY_LENGTH))

    /** Detached 64-byte Ed25519 signature of [message]. */
    fun sign(message: UByteArray): UByteArray {
        val k = keyBytes.asByteArray()
        val m = message.asByteArray()
        val signature = ByteArray(Ed25519.SIGNATURE_SIZE)
        Ed25519.sign(k, 0, k, Ed25519.SECRET_KEY_SIZE, m, 0, m.size, signature, 0)
        return signature.asUByteArray()
    }

    companion object {
        private const val KEY_LENGTH = Ed25519.SECRET_KEY_SIZE + Ed25519.PUBLIC_KEY_SIZE

        /** A fresh random key. */
        fun new(): SigningSecretKey {
            val seed = ByteArray(Ed25519.SECRET_KEY_SIZE)
            Ed25519.generatePrivateKey(secureRandom, seed)
            val public = ByteArray(Ed25519.PUBLIC_KEY_SIZE)
            Ed25519.generatePublicKey(seed, 0, public, 0)
            return SigningSecretKey((seed + public).asUByteArray())
        }
    }
}

/**
 * Ed25519 public key, 32 bytes; the constructor rejects bytes that do not decode to a curve point.
 */
class VerifyingPublicKey(val keyBytes: UByteArray) {

    init {
        require(keyBytes.size == Ed25519.PUBLIC_KEY_SIZE) {
            "Ed25519 public key must be ${Ed25519.PUBLIC_KEY_SIZE} bytes, got ${keyBytes.size}"
        }
        require(Ed25519.validatePublicKeyPartial(keyBytes.asByteArray(), 0)) { "not a valid Ed25519 public key" }
    }

    /**
     * Returns true when [signature] is a valid signature of [message] by this key, and THROWS
     * [Crypto2Exception] otherwise: it never returns false.
     */
    fun verify(signature: UByteArray, message: UByteArray): Boolean {
        if (signature.size != Ed25519.SIGNATURE_SIZE)
            throw Crypto2Exception("bad signature: ${signature.size} bytes instead of ${Ed25519.SIGNATURE_SIZE}")
        val m = message.asByteArray()
        if (!Ed25519.verify(signature.asByteArray(), 0, keyBytes.asByteArray(), 0, m, 0, m.size))
            throw Crypto2Exception("bad signature")
        return true
    }
}
