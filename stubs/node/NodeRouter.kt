// Stand-in for the project's node server, which can't be had: this file routes client blocks
// between principals, in memory.
package node

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.C2nPresentedClientBlock
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireError
import net.sylerio.zetr.trace.ZetrTrace

/**
 * One live session of a principal. A principal may hold several lanes at once (the app opens a
 * messenger and an rpc lane, each with its own endpoint id); commits are tracked per endpoint.
 * A C2N connection is one kind of lane; an in-process session (for the node's own services) can
 * be another.
 */
interface NodeLane {
    val principal: PrincipalId
    val endpointId: BinaryData?
    suspend fun deliver(block: DeliveredClientBlock)
}

/**
 * Keeps, per recipient principal, every routed block until each endpoint seen for that principal
 * has committed it; a lane that connects gets the blocks its endpoint has not committed yet.
 */
class NodeRouter {
    private class Held(val delivered: DeliveredClientBlock, val committedBy: MutableSet<String> = mutableSetOf())

    private val lock = Mutex()
    private val lanes = mutableMapOf<PrincipalId, MutableList<NodeLane>>()
    private val mailboxes = mutableMapOf<PrincipalId, LinkedHashMap<BlockId, Held>>()
    private val endpointsSeen = mutableMapOf<PrincipalId, MutableSet<String>>()

    /**
     * Stamps [from] on the block and hands it to every live lane of each recipient; kept for later
     * lanes only with [hold] (not for the node's own replies and pushes, which are answers to live
     * sessions: a reply kept for an endpoint that never commits it reached the next device's calls).
     */
    suspend fun route(from: PrincipalId, presented: C2nPresentedClientBlock, hold: Boolean = true): WireError? {
        val stamped = presented.block.copy(from = from)
        val delivered = DeliveredClientBlock(stamped.blockId, stamped)
        val targets = lock.withLock {
            stamped.recipients.toSet().flatMap { recipient ->
                val mailbox = mailboxes.getOrPut(recipient) { LinkedHashMap() }
                // a repeated publish of the same block is not handed out twice
                if (mailbox.containsKey(delivered.blockId)) return@flatMap emptyList()
                if (hold) mailbox[delivered.blockId] = Held(delivered)
                lanes[recipient].orEmpty().toList()
            }
        }
        targets.forEach { lane -> runCatching { lane.deliver(delivered) } }
        trace("route block=${delivered.blockId.toHex().take(8)} from=${from.toHex().take(8)} lanes=${targets.size}")
        return null
    }

    /** Marks [blockId] committed by the lane's endpoint; unknown or repeated ids are accepted. */
    suspend fun commit(lane: NodeLane, blockId: BlockId): WireError? {
        lock.withLock {
            val mailbox = mailboxes[lane.principal] ?: return null
            val held = mailbox[blockId] ?: return null
            held.committedBy += endpointKey(lane.endpointId)
            if (held.committedBy.containsAll(endpointsSeen[lane.principal].orEmpty())) mailbox.remove(blockId)
        }
        return null
    }

    suspend fun register(lane: NodeLane) {
        val key = endpointKey(lane.endpointId)
        val pending = lock.withLock {
            lanes.getOrPut(lane.principal) { mutableListOf() } += lane
            endpointsSeen.getOrPut(lane.principal) { mutableSetOf() } += key
            mailboxes[lane.principal].orEmpty().values.filter { key !in it.committedBy }.map { it.delivered }
        }
        pending.forEach { lane.deliver(it) }
    }

    suspend fun unregister(lane: NodeLane) {
        lock.withLock { lanes[lane.principal]?.remove(lane) }
    }

    /** The principals that have connected from [endpointId]. */
    suspend fun principalsOf(endpointId: BinaryData): Set<PrincipalId> = lock.withLock {
        endpointsSeen.filterValues { endpointKey(endpointId) in it }.keys.toSet()
    }

    /** The number of live lanes, the node's own included. */
    suspend fun laneCount(): Int = lock.withLock { lanes.values.sumOf { it.size } }

    private fun endpointKey(endpointId: BinaryData?): String = endpointId?.toHex() ?: ""

    private fun trace(message: String) {
        ZetrTrace.log("node-router", message)
    }
}
