package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * Deprecated result of a prekey claim. E2E V2 uses durable receiving-key
 * epochs and treats this payload as advisory.
 */
@Deprecated("E2E V2 uses durable receiving-key epochs; claim results are advisory only.")
@Serializable
data class E2ePrekeyClaimResult(
    val claims: List<E2ePrekeyClaimRecord>,
)
