/*
 * Serializable status payload whose reason defaults to null, so input without it still decodes.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class E2ePrekeyPutResult(
    val accepted: Boolean,
    val reason: String? = null,
)
