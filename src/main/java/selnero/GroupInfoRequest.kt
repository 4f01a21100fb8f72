/*
 * Serializable ZePackage subtype whose only content is one group ID.
 */
package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Uses the serial name "gireq" in place of the class's qualified name.
 */
@Serializable
@SerialName("gireq")
data class GroupInfoRequest(val groupId: GroupId) : ZePackage()
