package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Digest-pull request for the invite space.
 *
 * [sinceClockSec] is an optional lower bound on the clock, in seconds. It defaults to `null`
 * and is then left out of the encoded form.
 */
@Serializable
data class AccessInviteDigestRequest(
    val sinceClockSec: Long? = null,
)
