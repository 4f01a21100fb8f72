/*
 * Serializable per-group paging metadata, with page index and message count both defaulting to
 * zero.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import selnero.GroupId

@Serializable
internal data class GroupMessagesMeta(
    val groupId: GroupId,
    val lastPageIndex: Long = 0L,
    val totalMessages: Long = 0L,
)
