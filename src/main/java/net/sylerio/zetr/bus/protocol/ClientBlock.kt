/*
 * Serializable unit a client publishes to the bus, checked on construction and given an id derived
 * from its content. The id is computed eagerly by copying every field into a ClientBlockCanonical
 * with recipients sorted, packing that with WireCodec and hashing the bytes, so recipient order
 * does not change the id.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.time.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.sylerio.bipack.Fixed
import net.sylerio.bipack.Unsigned

@Serializable
/**
 * Client-to-node publication unit for BUS delivery.
 */
data class ClientBlock(
    @property:Unsigned
    val schemaVersion: Int = 1,
    val tenantId: String? = null,
    val messageId: BinaryData =  BinaryData.random(9),
    val from: PrincipalId = C2nWire.UNSET_PRINCIPAL_ID,
    @property:Fixed val fromPort: UShort = 0u,
    @property:Fixed val port: UShort = 0u,
    val recipients: List<PrincipalId>,
    val sentAtMs: Long = Clock.System.now().toEpochMilliseconds(),
    val payload: BinaryData,
) {
    /**
     * Runs before blockId is initialized, so an invalid block throws IllegalArgumentException
     * before any packing or hashing.
     */
    init {
        require(schemaVersion > 0) { "schemaVersion must be > 0" }
        // The default is nine random bytes, so only an explicitly passed empty value fails here.
        require(messageId.size > 0) { "messageId must not be empty" }
        require(recipients.isNotEmpty()) { "recipients must not be empty" }
        require(sentAtMs >= 0) { "sentAtMs must be >= 0" }
    }

    // Derived from the canonical form, so it is not serialized.
    @Transient
    val blockId: BlockId = calculateBlockId()

    private fun calculateBlockId(): BlockId {
        val canonical = ClientBlockCanonical(
            schemaVersion = schemaVersion,
            tenantId = tenantId,
            messageId = messageId,
            from = from,
            fromPort = fromPort,
            port = port,
            recipients = recipients.sorted(),
            sentAtMs = sentAtMs,
            payload = payload,
        )
        return BlockId(WireCodec.hash(WireCodec.pack(ClientBlockCanonical.serializer(), canonical)))
    }
}
