/*
 * Keeps at most one membership advertisement per node id, behind a coroutine mutex so reads,
 * single updates, batch merges and snapshots never interleave. Both upsert and merge use the same
 * replacement rule in shouldReplace, so a batch and a single update treat the same advertisement
 * the same way. Constructor entries are stored directly, and a later one for the same id
 * overwrites an earlier one.
 */
package net.sylerio.zetr.bus.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.NodeId

class NodeMembershipTable(
    initialAdvertisements: Collection<NodeMembershipAdvertisement> = emptyList()
) {
    /**
     * Insertion order is kept by id; replacing a value keeps its slot, so snapshots list nodes in
     * first-seen order.
     */
    private val advertisements = LinkedHashMap<NodeId, NodeMembershipAdvertisement>()
    private val lock = Mutex()

    init {
        initialAdvertisements.forEach { advertisement ->
            advertisements[advertisement.unsigned.nodeId] = advertisement
        }
    }

    suspend fun get(nodeId: NodeId): NodeMembershipAdvertisement? {
        return lock.withLock {
            advertisements[nodeId]
        }
    }

    suspend fun upsert(advertisement: NodeMembershipAdvertisement): Boolean {
        return lock.withLock {
            val current = advertisements[advertisement.unsigned.nodeId]
            val accepted = shouldReplace(current, advertisement)
            if (accepted) {
                advertisements[advertisement.unsigned.nodeId] = advertisement
            }
            // True only when the advertisement was stored.
            accepted
        }
    }

    suspend fun merge(incoming: Collection<NodeMembershipAdvertisement>): Int {
        return lock.withLock {
            var updated = 0
            // A duplicate id in the batch is compared against the entry stored moments earlier in
            // the same loop.
            incoming.forEach { advertisement ->
                val current = advertisements[advertisement.unsigned.nodeId]
                if (shouldReplace(current, advertisement)) {
                    advertisements[advertisement.unsigned.nodeId] = advertisement
                    updated += 1
                }
            }
            updated
        }
    }

    suspend fun advertisements(): List<NodeMembershipAdvertisement> {
        // Copies the values while holding the lock, so callers get a fixed snapshot.
        return lock.withLock { advertisements.values.toList() }
    }

    // A verified candidate wins by higher incarnation, then higher state rank, then newer update time;
    // an existing entry is only replaced by one signed with the same key.
    private fun shouldReplace(
        current: NodeMembershipAdvertisement?,
        candidate: NodeMembershipAdvertisement
    ): Boolean {
        if (!NodeMembershipAdvertisementCodec.verify(candidate)) {
            return false
        }
        if (current == null) {
            return true
        }

        val candidateSigningKey = candidate.unsigned.signingPublicKey
        val currentSigningKey = current.unsigned.signingPublicKey
        // A different key is rejected even with a higher incarnation.
        if (candidateSigningKey != currentSigningKey) {
            return false
        }

        if (candidate.unsigned.incarnation != current.unsigned.incarnation) {
            return candidate.unsigned.incarnation > current.unsigned.incarnation
        }
        // With equal incarnation 4, LEFT (3) replaces ALIVE (0), but not the reverse.
        if (stateRank(candidate.unsigned.state) != stateRank(current.unsigned.state)) {
            return stateRank(candidate.unsigned.state) > stateRank(current.unsigned.state)
        }
        // Equal times return false, so a resend does not count as an update.
        return candidate.unsigned.updatedAtSec > current.unsigned.updatedAtSec
    }

    private fun stateRank(state: NodeAdvertisementState): Int {
        return when (state) {
            NodeAdvertisementState.ALIVE -> 0
            NodeAdvertisementState.LEFT -> 3
        }
    }
}
