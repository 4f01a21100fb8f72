package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.GroupId

/**
 * Loads the message state of every group concurrently and returns them
 * keyed by group id, in the order of [distinctGroupIds].
 */
private suspend fun CoroutineScope.loadGroupStates(
    distinctGroupIds: List<GroupId>,
    repository: MessagesRepository,
    ownerPrincipalId: BinaryData,
    localReadMarks: Map<GroupId, Long>,
): LinkedHashMap<GroupId, GroupMessageState> = distinctGroupIds
    .map { id ->
        async {
            val groupId = id.value
            // A group missing from localReadMarks is loaded with mark 0.
            val mark = localReadMarks[id] ?: 0L
            // awaitAll keeps list order, so the LinkedHashMap follows distinctGroupIds order. A
            // repeated id would keep only its last loaded state.
            id to repository.loadGroupStateDirect(groupId, ownerPrincipalId, mark)
        }
    }
    .awaitAll()
    .toMap(LinkedHashMap())
