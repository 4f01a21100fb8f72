package net.sylerio.zetr.bus.core

import net.sylerio.crypto2.VerifyingPublicKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * Checks the issuer's signature: issuerId holds the issuer's verifying key bytes, and the
 * signature covers the packed record with an empty signature field.
 */
object Ed25519EntitlementSignatureVerifier : EntitlementSignatureVerifier {
    fun signingPayload(record: EntitlementRecord): BinaryData =
        WireCodec.pack(EntitlementRecord.serializer(), record.copy(signature = BinaryData.EMPTY))

    /**
     * Any exception, such as a malformed issuer key, yields false instead of throwing.
     */
    override suspend fun verify(record: EntitlementRecord): Boolean = runCatching {
        VerifyingPublicKey(record.issuerId.value.toByteArray().toUByteArray())
            .verify(record.signature.toByteArray().toUByteArray(), signingPayload(record).toByteArray().toUByteArray())
    }.getOrDefault(false)
}
