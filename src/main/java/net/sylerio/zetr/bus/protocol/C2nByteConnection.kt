/*
 * Abstracts a frame connection that exposes its state as a StateFlow, delivers incoming frames as
 * a Flow, and sends and closes through suspending calls.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

public interface C2nByteConnection {
    public val connectionState: StateFlow<ConnectionState>
    public val incoming: Flow<BinaryData>

    public suspend fun send(frame: BinaryData)
    public suspend fun close()
}
