/*
 * Supplies client sessions as a Flow that consumers collect as each session is emitted.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow

interface ClientConnectionProvider {
    val sessions: Flow<ClientSession>
}
