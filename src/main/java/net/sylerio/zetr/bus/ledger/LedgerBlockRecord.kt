/*
 * Carries one ledger block as a serializable value: ids, producer sequence number, ports, payload
 * with its hash, and creation time.
 */
package net.sylerio.zetr.bus.ledger

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Fixed
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ChannelId
import net.sylerio.zetr.bus.protocol.ProducerId

/**
 * Both ports default to 0u, so callers may leave them out.
 */
@Serializable
data class LedgerBlockRecord(
    val blockId: BlockId,
    val channelId: ChannelId,
    val producerId: ProducerId,
    val producerSeq: Long,
    val messageId: BinaryData,
    @Fixed val fromPort: UShort = 0u,
    @Fixed val port: UShort = 0u,
    val payloadHash: BinaryData,
    val payload: BinaryData,
    val createdAtMs: Long,
)
