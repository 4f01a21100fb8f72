// Stand-in for the maker's crypto2 library (package net.sylerio.crypto2), written from the project's
// callers only; the cryptographic work is done by BouncyCastle (bcprov-jdk18on).
//
// This file: SealedBox, a message with Ed25519 signatures from any number of signers.
package net.sylerio.crypto2

import kotlinx.serialization.Serializable
import net.sylerio.bipack.BipackEncoder

/**
 * A [message] (in clear) signed by one or more Ed25519 keys. Not encryption.
 *
 * Serialized fields, in order (frozen): `message: UByteArray`, then `seals: List<Seal>` with
 * `Seal(signerKey: 32-byte Ed25519 public key, signature: 64 bytes)`, one per signer in the
 * order given to [create]. Each signature covers `"crypto2:sealedbox:v1" || message`.
 * [encoded] is that structure in the bipack format, so `BipackDecoder.decode(..., serializer())`
 * reads it back; the serializer works with any kotlinx format.
 *
 * Nothing is verified on decoding: [signedByKeys] lists the signers whose signature verifies.
 */
@Serializable
class SealedBox private constructor(
    val message: UByteArray,
    private val seals: List<Seal>,
) {
    @Serializable
    internal class Seal(val signerKey: UByteArray, val signature: UByteArray)

    /**
     * The keys whose signature over [message] verifies, in the signers' order; seals with a
     * malformed key or a bad signature are left out.
     */
    val signedByKeys: List<VerifyingPublicKey> by lazy {
        val signed = signedBytes(message)
        seals.mapNotNull { seal ->
            runCatching {
                VerifyingPublicKey(seal.signerKey).also { it.verify(seal.signature, signed) }
            }.getOrNull()
        }
    }

    /** Bipack encoding of this box. */
    val encoded: UByteArray by lazy {
        BipackEncoder.encode(serializer(), this).toUByteArray()
    }

    companion object {
        private val domain = "crypto2:sealedbox:v1".encodeToByteArray().asUByteArray()

        private fun signedBytes(message: UByteArray): UByteArray = domain + message

        /** Signs [message] with each of [signers], in order. */
        fun create(message: UByteArray, vararg signers: SigningSecretKey): SealedBox {
            val signed = signedBytes(message)
            return SealedBox(message, signers.map { Seal(it.verifyingKey.keyBytes, it.sign(signed)) })
        }
    }
}
