/*
 * Serializable result holding two flags, accepted and released, plus an optional reason that
 * defaults to null.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class E2ePrekeyReleaseClaimResult(
    val accepted: Boolean,
    val released: Boolean,
    val reason: String? = null,
)
