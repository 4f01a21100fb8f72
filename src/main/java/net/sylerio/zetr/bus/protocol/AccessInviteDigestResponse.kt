package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * The answer to an [AccessInviteDigestRequest]: the digest rows, as [AccessInviteDigestEntry]s.
 */
@Serializable
data class AccessInviteDigestResponse(
    val entries: List<AccessInviteDigestEntry>,
)
