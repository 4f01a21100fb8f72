/*
 * Seals a client identity payload with VaultCrypto under the TESTONLY profile's policy and opens
 * it again. The test checks that the payload and its principal id survive the round trip, and that
 * a wrong passphrase or replaced ciphertext yields null.
 */
package net.sylerio.zetr.rpc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.policyFor

class VaultIdentityPayloadTest {
    init { initCrypto() }

    /**
     * The default VaultPolicyConfig supplies the policy for the TESTONLY profile.
     */
    private val policy = VaultPolicyConfig().policyFor(VaultKdfProfileId.TESTONLY)

    @Test
    fun identityPayloadSealsAndOpensOnlyWithItsPassphrase() {
        val key = SigningSecretKey.new()
        val payload = buildClientIdentityVaultPayload(key, BinaryData.random(32), "alice", "zetr", createdAtMs = 1_000)
        // Only the sealed value is kept; the second element of the pair is not used.
        val (sealed, _) = VaultCrypto.encryptPayload(payload.toVaultSnapshot().payload, "correct horse", policy)

        val opened = VaultCrypto.decryptPayload(sealed, "correct horse", policy)!!
        val restored = VaultSnapshot(opened).decodeClientIdentityVaultPayload()!!
        assertEquals(payload, restored)
        assertEquals(payload.principalId(), restored.principalId())

        // Failures to open yield null rather than an exception.
        assertNull(VaultCrypto.decryptPayload(sealed, "wrong horse", policy))
        // The random ciphertext has the original length, so only its contents differ.
        val tampered = sealed.copy(ciphertext = BinaryData.random(sealed.ciphertext.size))
        assertNull(VaultCrypto.decryptPayload(tampered, "correct horse", policy))
    }
}
