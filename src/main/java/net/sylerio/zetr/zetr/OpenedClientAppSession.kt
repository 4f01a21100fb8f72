/*
 * Wraps an open ClientSession as a ClientAppSession, uses the same session for RPC unless another
 * is given, and mirrors its connection state.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState

internal class OpenedClientAppSession(
    override val session: ClientSession,
    override val rpcSession: ClientSession = session,
    override val deviceId: String,
    private val onClose: suspend () -> Unit = {},
) : ClientAppSession {
    override val connectionState: StateFlow<ConnectionState> = session.connectionState

    override suspend fun close() {
        // A failing onClose callback is swallowed, so the session still closes.
        runCatching { onClose() }
        session.close()
    }
}
