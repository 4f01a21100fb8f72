/*
 * Exposes incoming byte connections as a Flow for callers to collect.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow

interface C2nConnectionProvider {
    val incomingConnections: Flow<C2nByteConnection>
}
