/*
 * Block sync contract: implementers must supply snapshot, while push by default ignores its
 * snapshot and returns ClientBlockPushAck.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.ClientBlockPushAck
import net.sylerio.zetr.bus.protocol.ClientBlockSnapshotResponse

interface ClientBlockSyncProtocol {
    suspend fun snapshot(): ClientBlockSnapshotResponse

    suspend fun push(snapshot: ClientBlockSnapshotResponse): ClientBlockPushAck = ClientBlockPushAck
}
