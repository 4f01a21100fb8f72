/*
 * Defines an open client application session: its bus session, its RPC session, an observable
 * connection state, a device id and a suspending close.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow

import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState

interface ClientAppSession {
    val session: ClientSession
    /**
     * Defaults to the same object as session unless an implementation overrides it.
     */
    val rpcSession: ClientSession
        get() = session
    val connectionState: StateFlow<ConnectionState>
    val deviceId: String
    suspend fun close(): Unit
}
