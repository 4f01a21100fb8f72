/*
 * Reacts to connection-state changes: each state is traced, and on CONNECTED the session's outbox
 * is reconciled and drained, bumping the messenger version only when that drain reports a change.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import net.sylerio.zetr.bus.protocol.ConnectionState

internal class ConnectionStateCollector(
    private val session: ManagedMessengerClientAppSession,
    private val scope: CoroutineScope,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        session.trace("connection-state=$value")
        // States other than CONNECTED are only traced.
        if (value != ConnectionState.CONNECTED) return
        // A failed drain counts as "nothing changed"
        val changed = scope.runCatching {
            session.reconcileAndDrainOutbox("connection-state")
        }.getOrDefault(false)
        if (changed) {
            session.trace("connection-state drain-outbox changed=true")
            session.bumpMessengerVersion()
        }
    }
}
