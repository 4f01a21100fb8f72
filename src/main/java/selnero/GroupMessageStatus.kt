/*
 * States a group message can be in; GroupMessage defaults to RECEIVED.
 */
package selnero

import kotlinx.serialization.Serializable

@Serializable
enum class GroupMessageStatus {
    QUEUED,
    SENDING,
    SENT,
    DELIVERED,
    READ,
    RECEIVED,
    FAILED,
}
