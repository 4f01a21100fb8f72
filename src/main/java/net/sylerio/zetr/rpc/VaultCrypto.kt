/*
 * Stretches a passphrase with Argon2id into two 32-byte keys, one for encryption and one for a
 * BLAKE2b tag over a label, that key, the nonce and the ciphertext. Decryption rederives both keys
 * from the stored salt, checks the tag first, and reports any failure as null. A separate hash
 * binds a passphrase to an alias key as an access proof.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.KDF
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfPolicy
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * Concatenates both byte sequences into a new BinaryData; builds the hash and tag inputs below.
 */
internal operator fun BinaryData.plus(other: BinaryData): BinaryData {
    return BinaryData.of(toByteArray() + other.toByteArray())
}

@OptIn(ExperimentalUnsignedTypes::class)
object VaultCrypto {
    fun deriveKeys(passphrase: String, salt: BinaryData, kdfPolicy: VaultKdfPolicy): VaultDerivedKeys {
        // At least 64 bytes are needed because the first 64 are split into two 32-byte keys; any
        // extra bytes are discarded.
        val outLen = kdfPolicy.outLen.coerceAtLeast(64)
        val argonSalt = normalizeArgonSalt(salt)
        // Memory is in KiB, floored at 8 and multiplied by 1024 into bytes; iterations are floored
        // at 1.
        val raw = KDF.Argon(
            KDF.Argon.Alg.V2id_13,
            kdfPolicy.iterations.coerceAtLeast(1).toULong(),
            kdfPolicy.memoryKiB.coerceAtLeast(8) * 1024,
            argonSalt,
            outLen,
        ).deriveKey(passphrase).asByteArray()
        return VaultDerivedKeys(
            wrapKey = BinaryData.of(raw.copyOfRange(0, 32)),
            accessKey = BinaryData.of(raw.copyOfRange(32, 64)),
        )
    }

    /**
     * No salt or Argon step is used, so the same passphrase and alias key give the same proof.
     */
    fun accessProofFromPassphrase(passphrase: String, aliasKey: BinaryData): BinaryData =
        WireCodec.hash(
            BinaryData.fromUtf8("zetr:vault:access:v1") +
                BinaryData.fromUtf8(passphrase) +
                aliasKey,
        )

    /**
     * Unless passed in, a random salt of at least 16 bytes and a random nonce are drawn per call;
     * the keys are returned so callers can reuse them without rerunning Argon.
     */
    fun encryptPayload(
        plain: BinaryData,
        passphrase: String,
        kdfPolicy: VaultKdfPolicy,
        salt: BinaryData = BinaryData.random(kdfPolicy.saltLen.coerceAtLeast(16)),
        nonce: BinaryData = BinaryData.random(SymmetricKey.nonceLength),
    ): Pair<VaultEncryptedPayload, VaultDerivedKeys> {
        val keys = deriveKeys(passphrase, salt, kdfPolicy)
        val key = SymmetricKey(keys.wrapKey.toByteArray().asUByteArray())
        val ciphertext = BinaryData.of(
            key.encryptWithNonce(plain.toByteArray().asUByteArray(), nonce.toByteArray().asUByteArray(), null)
                .asByteArray(),
        )
        // The salt is not tagged directly, but a changed salt yields a different access key, so
        // the tag check fails.
        val mac = BinaryData.of(
            blake2b(
                (BinaryData.fromUtf8("zetr:vault:mac:v1") + keys.accessKey + nonce + ciphertext).toByteArray()
                    .asUByteArray(),
            ).asByteArray(),
        )
        return VaultEncryptedPayload(
            salt = salt,
            nonce = nonce,
            ciphertext = ciphertext,
            mac = mac,
        ) to keys
    }

    /**
     * Returns null on a wrong passphrase, a tag mismatch, or any decryption exception; kdfPolicy
     * must match the one used to encrypt, or the derived keys differ.
     */
    fun decryptPayload(payload: VaultEncryptedPayload, passphrase: String, kdfPolicy: VaultKdfPolicy): BinaryData? {
        val keys = deriveKeys(passphrase, payload.salt, kdfPolicy)
        val expectedMac = BinaryData.of(
            blake2b(
                (
                    BinaryData.fromUtf8("zetr:vault:mac:v1") +
                        keys.accessKey +
                        payload.nonce +
                        payload.ciphertext
                    ).toByteArray().asUByteArray(),
            ).asByteArray(),
        )
        if (!constantTimeEquals(expectedMac, payload.mac)) {
            return null
        }
        return runCatching {
            val key = SymmetricKey(keys.wrapKey.toByteArray().asUByteArray())
            BinaryData.of(
                key.decryptWithNonce(
                    payload.ciphertext.toByteArray().asUByteArray(),
                    payload.nonce.toByteArray().asUByteArray(),
                ).asByteArray(),
            )
        }.getOrNull()
    }

    // Argon needs a salt of exactly saltSize bytes; other lengths are hashed and cut down to it.
    private fun normalizeArgonSalt(salt: BinaryData): UByteArray {
        // Example: with saltSize 16, a 32-byte salt is hashed and the first 16 digest bytes are
        // used.
        if (salt.size == KDF.Argon.saltSize) return salt.toByteArray().asUByteArray()
        val hashed = blake2b(salt.toByteArray().asUByteArray())
        if (hashed.size == KDF.Argon.saltSize) return hashed
        return hashed.copyOfRange(0, KDF.Argon.saltSize)
    }

    // Compares every byte without an early exit, so timing does not reveal where the values differ.
    private fun constantTimeEquals(a: BinaryData, b: BinaryData): Boolean {
        val aa = a.toByteArray()
        val bb = b.toByteArray()
        val maxLen = maxOf(aa.size, bb.size)
        var diff = aa.size xor bb.size
        for (i in 0 until maxLen) {
            val av = if (i < aa.size) aa[i].toInt() and 0xFF else 0
            val bv = if (i < bb.size) bb[i].toInt() and 0xFF else 0
            diff = diff or (av xor bv)
        }
        return diff == 0
    }
}
