/*
 * Contract for fetching an E2ePrekeyDirectorySnapshot through a single suspending call.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.E2ePrekeyDirectorySnapshot

interface E2ePrekeySyncProtocol {
    suspend fun snapshot(): E2ePrekeyDirectorySnapshot
}
