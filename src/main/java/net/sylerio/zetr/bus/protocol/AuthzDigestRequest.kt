/*
 * Serializable digest request with an optional seconds clock value, null when omitted.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzDigestRequest(val sinceClockSec: Long? = null)
