/*
 * Serializable RPC reply that wraps a single AdminAccessView in its access field.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessGetResult(
    val access: AdminAccessView,
)
