/*
 * Request that redeems an admin access invite by its code.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteRedeemRequest(
    val code: String,
)
