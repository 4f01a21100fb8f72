/*
 * Serializable enum of a GroupParticipant's membership state, which defaults to ACTIVE when not
 * given.
 */
package selnero

import kotlinx.serialization.Serializable

@Serializable
enum class GroupParticipantStatus {
    ACTIVE,
    REMOVED,
}
