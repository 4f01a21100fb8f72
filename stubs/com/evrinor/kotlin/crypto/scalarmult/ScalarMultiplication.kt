// Stand-in for the libsodium bindings' scalar multiplication (crypto_scalarmult), written from the
// project's callers only; the work is done by BouncyCastle's X25519 (bcprov-jdk18on).
package com.evrinor.kotlin.crypto.scalarmult

import org.bouncycastle.math.ec.rfc7748.X25519

object ScalarMultiplication {

    /**
     * Raw X25519: the 32-byte product of the scalar [secret] (clamped as RFC 7748 says) and the
     * point [public]. Throws IllegalArgumentException on wrong sizes or when the product is all
     * zero (a low-order [public]), as crypto_scalarmult reports failure then.
     */
    fun scalarMultiplication(secret: UByteArray, public: UByteArray): UByteArray {
        require(secret.size == X25519.SCALAR_SIZE) { "secret must be ${X25519.SCALAR_SIZE} bytes, got ${secret.size}" }
        require(public.size == X25519.POINT_SIZE) { "public must be ${X25519.POINT_SIZE} bytes, got ${public.size}" }
        val out = ByteArray(X25519.POINT_SIZE)
        X25519.scalarMult(secret.asByteArray(), 0, public.asByteArray(), 0, out, 0)
        require(out.any { it != 0.toByte() }) { "X25519 product is all zero (low-order public key)" }
        return out.asUByteArray()
    }
}
