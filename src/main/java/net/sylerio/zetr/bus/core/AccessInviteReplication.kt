package net.sylerio.zetr.bus.core

import net.sylerio.crypto2.VerifyingPublicKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * The signature is emptied before packing, so the signed bytes never include it.
 */
fun accessInviteSigningPayload(record: AccessInviteStateRecord): BinaryData =
    WireCodec.pack(
        AccessInviteStateRecord.serializer(),
        record.copy(signature = BinaryData.EMPTY),
    )

/**
 * Checks the issuer's signature over accessInviteSigningPayload: issuerId holds the issuer's
 * verifying key bytes. Any exception, such as a malformed issuer key, yields false.
 */
fun accessInviteSignatureValid(record: AccessInviteStateRecord): Boolean = runCatching {
    VerifyingPublicKey(record.issuerId.value.toByteArray().toUByteArray())
        .verify(record.signature.toByteArray().toUByteArray(), accessInviteSigningPayload(record).toByteArray().toUByteArray())
}.getOrDefault(false)

/**
 * The id hashes the whole record, signature included.
 */
fun accessInviteRecordId(record: AccessInviteStateRecord): BinaryData =
    WireCodec.hash(WireCodec.pack(AccessInviteStateRecord.serializer(), record))
