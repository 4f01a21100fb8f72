package net.sylerio.zetr.rpc

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.ConnectionUnavailableException

/**
 * Fails pending calls of [client] whenever the connection leaves the
 * connected state after having been connected at least once.
 */
internal class ConnectionWatcherCollector(
    private val wasConnected: Ref.BooleanRef,
    private val client: RpcClient
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        if (value == ConnectionState.CONNECTED) {
            // Until this is set, non-connected states are ignored, so calls queued during the
            // first connect are not failed.
            wasConnected.element = true
        } else if (wasConnected.element) {
            // Repeats on every later non-connected state, not only the first drop.
            client.failPending(
                ConnectionUnavailableException("connection is not available: $value")
            )
        }
    }
}
