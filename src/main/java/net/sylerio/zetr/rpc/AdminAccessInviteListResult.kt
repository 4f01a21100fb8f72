/*
 * Reply that lists admin access invites as AdminAccessInviteView entries.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteListResult(
    val invites: List<AdminAccessInviteView>,
)
