package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Fixed
import net.sylerio.bipack.Unsigned

/**
 * Canonical client block kept as a lightweight protocol DTO.
 */
@Serializable
internal data class ClientBlockCanonical(
    @Unsigned val schemaVersion: Int,
    val tenantId: String?,
    val messageId: BinaryData,
    val from: PrincipalId,
    @Fixed val fromPort: UShort,
    @Fixed val port: UShort,
    val recipients: List<PrincipalId>,
    val sentAtMs: Long,
    val payload: BinaryData,
)
