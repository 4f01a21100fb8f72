/*
 * Serializable enum of the values a GroupParticipant's roles list may hold.
 */
package selnero

import kotlinx.serialization.Serializable

@Serializable
enum class GroupParticipantRole {
    READ,
    WRITE,
    ADMIN,
    CREATOR,
}
