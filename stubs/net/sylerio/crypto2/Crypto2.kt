// Stand-in for the maker's crypto2 library (package net.sylerio.crypto2), written from the project's
// callers only; the cryptographic work is done by BouncyCastle (bcprov-jdk18on).
//
// This file: initCrypto, randomUBytes, blake2b, Crypto2Exception and the internal primitives the
// other files share (XChaCha20-Poly1305, padding frame, X25519 agreement, domain hashes).
package net.sylerio.crypto2

import com.ionspin.kotlin.crypto.LibsodiumInitializer
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519

/** Base of the errors this library throws (failed authentication, bad signature, ...). */
open class Crypto2Exception(message: String, cause: Throwable? = null) : Exception(message, cause)

private val cryptoInit = lazy {
    // The libsodium bindings (ScalarMultiplication) must be initialized before use, as the crypto2
    // library does here: this loads their bundled libsodium.
    LibsodiumInitializer.initializeWithCallback {}
    // BouncyCastle needs no native setup; this only builds the curve tables ahead of first use.
    Ed25519.precompute()
    X25519.precompute()
}

/**
 * Prepares the crypto runtime: initializes the libsodium bindings, which the project's
 * ScalarMultiplication calls need, and front-loads BouncyCastle's table precomputation.
 * Idempotent and thread-safe; every other function here also works without it.
 */
fun initCrypto() {
    cryptoInit.value
}

internal val secureRandom = SecureRandom()
internal val kotlinSecureRandom = secureRandom.asKotlinRandom()

/** [size] bytes from the system CSPRNG. */
fun randomUBytes(size: Int): UByteArray {
    require(size >= 0) { "size must not be negative: $size" }
    return ByteArray(size).also { secureRandom.nextBytes(it) }.asUByteArray()
}

/** Output length of [blake2b], in bytes. Frozen: ids, MACs and derived keys depend on it. */
internal const val BLAKE2B_LENGTH = 64

/** Unkeyed BLAKE2b with a 64-byte (512-bit) output. */
fun blake2b(data: UByteArray): UByteArray =
    blake2bParts(BLAKE2B_LENGTH, data.asByteArray()).asUByteArray()

/** Unkeyed BLAKE2b of the concatenated [parts] with [outLen] bytes of output (BLAKE2b's own length parameter). */
internal fun blake2bParts(outLen: Int, vararg parts: ByteArray): ByteArray {
    val digest = Blake2bDigest(outLen * 8)
    for (p in parts) digest.update(p, 0, p.size)
    return ByteArray(outLen).also { digest.doFinal(it, 0) }
}

/** 16-byte key fingerprint: BLAKE2b-128 over a domain tag and the key bytes. */
internal fun keyFingerprint(kind: String, keyBytes: ByteArray): UByteArray =
    blake2bParts(16, "crypto2:keyid:$kind:".encodeToByteArray(), keyBytes).asUByteArray()

/**
 * X25519 shared secret of [secret] and [public]; throws if the result is all zero (the peer sent
 * a low-order point).
 */
internal fun x25519Agreement(secret: ByteArray, public: ByteArray): ByteArray {
    require(secret.size == X25519.SCALAR_SIZE) { "X25519 secret key must be ${X25519.SCALAR_SIZE} bytes" }
    require(public.size == X25519.POINT_SIZE) { "X25519 public key must be ${X25519.POINT_SIZE} bytes" }
    val shared = ByteArray(X25519.POINT_SIZE)
    if (!X25519.calculateAgreement(secret, 0, public, 0, shared, 0))
        throw Crypto2Exception("X25519 agreement gave an all-zero secret (low-order public key)")
    return shared
}

internal fun x25519PublicOf(secret: ByteArray): ByteArray =
    ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(secret, 0, it, 0) }

internal fun newX25519Secret(): ByteArray =
    ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(secureRandom, it) }

/**
 * XChaCha20-Poly1305 (IETF variant, as libsodium's crypto_aead_xchacha20poly1305_ietf) with empty
 * associated data: HChaCha20 derives a subkey from the key and the first 16 nonce bytes, then
 * ChaCha20-Poly1305 (RFC 8439, BouncyCastle) runs with the nonce 0x00000000 || nonce[16..24].
 * Output is ciphertext || 16-byte tag.
 */
internal object XChaCha20Poly1305 {
    const val KEY_LENGTH = 32
    const val NONCE_LENGTH = 24
    const val TAG_LENGTH = 16

    fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray): ByteArray {
        val aead = cipher(true, key, nonce)
        val out = ByteArray(aead.getOutputSize(plain.size))
        val n = aead.processBytes(plain, 0, plain.size, out, 0)
        aead.doFinal(out, n)
        return out
    }

    /** Throws [Crypto2Exception] when the tag does not verify (wrong key, nonce or altered data). */
    fun open(key: ByteArray, nonce: ByteArray, cipherText: ByteArray): ByteArray {
        if (cipherText.size < TAG_LENGTH) throw Crypto2Exception("ciphertext is too short")
        val aead = cipher(false, key, nonce)
        val out = ByteArray(aead.getOutputSize(cipherText.size))
        try {
            val n = aead.processBytes(cipherText, 0, cipherText.size, out, 0)
            aead.doFinal(out, n)
        } catch (e: Exception) {
            out.fill(0)
            throw Crypto2Exception("authentication failed: the data was altered or the key/nonce is wrong", e)
        }
        return out
    }

    private fun cipher(encrypt: Boolean, key: ByteArray, nonce: ByteArray): ChaCha20Poly1305 {
        require(key.size == KEY_LENGTH) { "key must be $KEY_LENGTH bytes, got ${key.size}" }
        require(nonce.size == NONCE_LENGTH) { "nonce must be $NONCE_LENGTH bytes, got ${nonce.size}" }
        val subKey = hChaCha20(key, nonce.copyOfRange(0, 16))
        val ietfNonce = ByteArray(12)
        nonce.copyInto(ietfNonce, 4, 16, 24)
        return ChaCha20Poly1305().apply {
            init(encrypt, AEADParameters(KeyParameter(subKey), TAG_LENGTH * 8, ietfNonce))
        }
    }

    /** HChaCha20: 20 ChaCha rounds without the final addition; output words 0..3 and 12..15. */
    fun hChaCha20(key: ByteArray, nonce16: ByteArray): ByteArray {
        val x = IntArray(16)
        x[0] = 0x61707865; x[1] = 0x3320646e; x[2] = 0x79622d32; x[3] = 0x6b206574
        for (i in 0 until 8) x[4 + i] = le32(key, i * 4)
        for (i in 0 until 4) x[12 + i] = le32(nonce16, i * 4)
        repeat(10) {
            quarterRound(x, 0, 4, 8, 12); quarterRound(x, 1, 5, 9, 13)
            quarterRound(x, 2, 6, 10, 14); quarterRound(x, 3, 7, 11, 15)
            quarterRound(x, 0, 5, 10, 15); quarterRound(x, 1, 6, 11, 12)
            quarterRound(x, 2, 7, 8, 13); quarterRound(x, 3, 4, 9, 14)
        }
        val out = ByteArray(32)
        for (i in 0 until 4) putLe32(out, i * 4, x[i])
        for (i in 0 until 4) putLe32(out, 16 + i * 4, x[12 + i])
        return out
    }

    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(16)
        x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(12)
        x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(8)
        x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(7)
    }

    private fun le32(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8) or
            ((b[off + 2].toInt() and 0xff) shl 16) or ((b[off + 3].toInt() and 0xff) shl 24)

    private fun putLe32(b: ByteArray, off: Int, v: Int) {
        b[off] = v.toByte(); b[off + 1] = (v ushr 8).toByte()
        b[off + 2] = (v ushr 16).toByte(); b[off + 3] = (v ushr 24).toByte()
    }
}

/**
 * Padding frame put inside the AEAD by [SymmetricKey] and [Asymmetric.Message]:
 * `varint(padLength) || plain || padLength zero bytes`, the varint being unsigned LEB128.
 * Without a fill range padLength is 0, so the frame costs one byte.
 */
internal object PaddingFrame {
    fun wrap(plain: ByteArray, randomFill: IntRange?): ByteArray {
        val padLength = if (randomFill == null) 0 else {
            require(randomFill.first >= 0) { "fill range must not be negative: $randomFill" }
            require(!randomFill.isEmpty()) { "fill range is empty: $randomFill" }
            randomFill.random(kotlinSecureRandom)
        }
        val header = ArrayList<Byte>(5)
        var v = padLength
        do {
            var b = v and 0x7f
            v = v ushr 7
            if (v != 0) b = b or 0x80
            header += b.toByte()
        } while (v != 0)
        val out = ByteArray(header.size + plain.size + padLength)
        for (i in header.indices) out[i] = header[i]
        plain.copyInto(out, header.size)
        return out
    }

    fun unwrap(frame: ByteArray): ByteArray {
        var padLength = 0L
        var pos = 0
        var shift = 0
        while (true) {
            if (pos >= frame.size || shift > 28) throw Crypto2Exception("bad padding frame")
            val b = frame[pos++].toInt() and 0xff
            padLength = padLength or ((b and 0x7f).toLong() shl shift)
            shift += 7
            if (b and 0x80 == 0) break
        }
        if (padLength > frame.size - pos) throw Crypto2Exception("bad padding frame")
        return frame.copyOfRange(pos, frame.size - padLength.toInt())
    }
}
