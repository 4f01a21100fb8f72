/*
 * Serializable accepted flag with an optional reason that decodes to null when absent.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class PullBlockUploadResult(
    val accepted: Boolean,
    val reason: String? = null,
)
