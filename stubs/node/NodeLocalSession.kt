// Stand-in for the project's node server, which can't be had: an in-process client session of
// the node itself, so its services (RpcServer on the session's ports) talk over the same
// routing as C2N clients, under any principal the clients address.
package node

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.C2nPresentedClientBlock
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientId
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId

/** A [ClientSession] of [principal] that is also its [NodeLane] on [router]. */
class NodeLocalSession(override val principal: PrincipalId, private val router: NodeRouter) : ClientSession, NodeLane {
    override val endpointId: BinaryData? = null
    override val clientId = ClientId(principal.value)
    private val state = MutableStateFlow(ConnectionState.CONNECTED)
    override val connectionState: StateFlow<ConnectionState> = state
    private val inbox = Channel<DeliveredClientBlock>(Channel.UNLIMITED)
    override val incoming: Flow<DeliveredClientBlock> = inbox.receiveAsFlow()

    override suspend fun deliver(block: DeliveredClientBlock) {
        inbox.send(block)
    }

    override suspend fun publish(block: ClientBlock): BlockId {
        router.route(principal, C2nPresentedClientBlock(block.blockId, block), hold = false)
        return block.copy(from = principal).blockId
    }

    override suspend fun commit(blockId: BlockId) {
        router.commit(this, blockId)
    }

    override suspend fun close() {
        router.unregister(this)
        state.value = ConnectionState.CLOSED
        inbox.close()
    }
}
