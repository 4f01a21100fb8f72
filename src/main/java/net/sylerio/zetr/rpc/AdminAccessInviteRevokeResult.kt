/*
 * Serializable revoke result pairing a changed flag with an admin access invite view.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteRevokeResult(
    val changed: Boolean,
    val invite: AdminAccessInviteView,
)
