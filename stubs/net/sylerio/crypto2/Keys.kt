// Stand-in for the maker's crypto2 library (package net.sylerio.crypto2), written from the project's
// callers only; the cryptographic work is done by BouncyCastle (bcprov-jdk18on).
//
// This file: the key roles Container works with (EncryptingKey, DecryptingKey), KeyId with its
// password-derivation parameters, and UniversalRing.
package net.sylerio.crypto2

import kotlinx.serialization.Serializable

/** A key that can encrypt; [encrypt] output is self-contained (carries its own nonce). */
interface EncryptingKey {
    val id: KeyId

    /** [randomFill]: when set, a random number of padding bytes from this range is added (and hidden). */
    fun encrypt(plainData: UByteArray, randomFill: IntRange? = null): UByteArray
}

/** A key that can decrypt; [decrypt] throws if the data is not for this key or was altered. */
interface DecryptingKey {
    val id: KeyId

    fun decrypt(cipherData: UByteArray): UByteArray
}

/**
 * Key fingerprint. Equality (and hash) is by the fingerprint bytes only. [kdp] is present when
 * the key is derived from a password, and carries what is needed to derive it again.
 *
 * Fingerprints: 16 bytes of BLAKE2b-128 over `"crypto2:keyid:<kind>:" || key bytes`, where kind
 * is `sym` for a [SymmetricKey] and `x25519` for the public key of an X25519 pair (so a
 * [DecryptingSecretKey] and its [EncryptingPublicKey] share one id).
 */
@Serializable
class KeyId internal constructor(
    private val fingerprint: UByteArray,
    val kdp: KeyDerivationParams?,
) {
    override fun equals(other: Any?): Boolean =
        other is KeyId && fingerprint.contentEquals(other.fingerprint)

    override fun hashCode(): Int = fingerprint.contentHashCode()
}

/**
 * Password key-derivation parameters stored in a [KeyId]: Argon2id v1.3 (see [KDF.Argon]) with
 * parallelism 1 giving a 32-byte [SymmetricKey]. [salt] must be [KDF.Argon.saltSize] bytes.
 */
@Serializable
class KeyDerivationParams(
    private val iterations: ULong,
    private val memoryBytes: Int,
    private val salt: UByteArray,
) {
    /** The key for [password]; its [SymmetricKey.id] carries these parameters. */
    fun deriveKey(password: String): SymmetricKey =
        SymmetricKey(
            KDF.Argon(KDF.Argon.Alg.V2id_13, iterations, memoryBytes, salt, SymmetricKey.KEY_LENGTH)
                .deriveKey(password),
            this,
        )
}

/** Decrypting keys tried in order. */
class UniversalRing private constructor(val decryptingKeys: List<DecryptingKey>) {
    companion object {
        val EMPTY = UniversalRing(emptyList())

        fun from(vararg keys: DecryptingKey): UniversalRing = UniversalRing(keys.toList())
    }
}
