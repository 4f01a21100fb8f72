/*
 * Protects a secret with a passphrase. Seal encrypts it through VaultCrypto under the KDF policy
 * and packs the resulting payload with WireCodec. Open unpacks and decrypts with the same
 * passphrase and policy.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.yield
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfPolicy
import net.sylerio.zetr.bus.protocol.WireCodec

class PassphraseE2eSecretProtection(
    private val passphrase: String,
    private val kdfPolicy: VaultKdfPolicy = VaultKdfPolicy(32768, 2, 1, 16, 64),
) : E2eSecretProtection {
    override val id: String = "passphrase-v1"

    override suspend fun seal(secret: BinaryData): BinaryData {
        // Only the first element of the returned pair is packed; the second is dropped.
        val payload = VaultCrypto.encryptPayload(secret, passphrase, kdfPolicy).first
        return WireCodec.pack(VaultEncryptedPayload.serializer(), payload)
    }

    override suspend fun open(sealed: BinaryData): BinaryData? {
        // Each yield gives other coroutines a turn and lets cancellation take effect between the
        // slow steps.
        yield()
        // Any unpack failure yields null instead of an exception, so malformed input reads as no
        // secret.
        val payload = runCatching { WireCodec.unpack(VaultEncryptedPayload.serializer(), sealed) }.getOrNull()
            ?: return null
        yield()
        val opened = VaultCrypto.decryptPayload(payload, passphrase, kdfPolicy)
        yield()
        return opened
    }
}
