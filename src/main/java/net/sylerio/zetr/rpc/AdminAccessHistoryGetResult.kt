/*
 * Serializable response that holds a list of admin access history items.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessHistoryGetResult(
    val entries: List<AdminAccessHistoryItem>
)
