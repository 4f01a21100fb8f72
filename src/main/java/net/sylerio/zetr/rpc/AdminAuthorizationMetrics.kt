/*
 * Serializable value holding two Long counts, allowed and denied, compared by value.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
public data class AdminAuthorizationMetrics(
    val allowed: Long,
    val denied: Long,
)
