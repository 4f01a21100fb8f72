/*
 * Serializable bus message header that records type, request id, source peer and send time.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
public data class BusMessage(
    @Unsigned
    val version: Int = 1,
    val tenantId: String? = null,
    val messageType: MessageType,
    val requestId: String,
    val sourcePeerId: NodeId,
    val sentAtMs: Long,
    val auth: AuthTrailer? = null
)
