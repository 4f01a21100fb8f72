/*
 * Serializable options for listing admin access invites.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * An omitted includeInactive decodes as false.
 */
@Serializable
data class AdminAccessInviteListRequest(
    val includeInactive: Boolean = false,
)
