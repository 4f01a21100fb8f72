/*
 * Collects the client session's connection state and calls closeAllContexts on every emitted state
 * other than CONNECTED, repeated ones included.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.ConnectionState

suspend fun RpcServer<*>.watchConnectionState() {
    clientSession.connectionState.collect { state ->
        if (state != ConnectionState.CONNECTED) {
            closeAllContexts()
        }
    }
}
