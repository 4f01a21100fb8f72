/*
 * Reply to the membership query, holding node membership records as a list.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.NodeMembershipRecord

@Serializable
data class AdminMembershipGetResult(
    val records: List<NodeMembershipRecord>,
)
