package net.sylerio.zetr.bus.core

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
 * The id hashes the whole record, signature included.
 */
fun accessInviteRecordId(record: AccessInviteStateRecord): BinaryData =
    WireCodec.hash(WireCodec.pack(AccessInviteStateRecord.serializer(), record))
