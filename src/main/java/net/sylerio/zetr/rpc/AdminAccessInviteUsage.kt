/*
 * Serializable enum giving an admin access invite's usage: one-time or reusable.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
enum class AdminAccessInviteUsage {
    ONE_TIME,
    REUSABLE,
}
