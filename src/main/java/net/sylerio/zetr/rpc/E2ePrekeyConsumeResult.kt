/*
 * Serializable outcome of a prekey consume call, reporting acceptance and directory removal, with
 * a reason that may be absent.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Deprecated(message = "E2E V2 does not consume signed receiving-key epochs.")
@Serializable
data class E2ePrekeyConsumeResult(
    val accepted: Boolean,
    val removedFromDirectory: Boolean,
    val reason: String? = null,
)
