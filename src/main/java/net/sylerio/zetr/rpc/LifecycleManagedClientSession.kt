package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

/**
 * [ClientSession] wrapper that runs [onClose] before closing the wrapped
 * [delegate]. Everything else is forwarded to [delegate] unchanged.
 */
internal class LifecycleManagedClientSession(
    private val delegate: ClientSession,
    private val onClose: suspend () -> Unit,
) : ClientSession by delegate {
    override suspend fun close() {
        // Run onClose first; any throw from it is swallowed so the
        // delegate is always closed.
        try {
            onClose()
        } catch (_: Throwable) {
            // ignored
        }
        // Closed only after onClose has returned, so onClose still sees an open session. A throw
        // from delegate.close() is not caught and reaches the caller.
        delegate.close()
    }
}
