/*
 * Declares what vault sync reads from a peer: its current alias heads and its latest vault blobs.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.AliasPointer
import net.sylerio.zetr.bus.protocol.VaultBlob

interface VaultSyncProtocol {
    suspend fun aliasHeads(): List<AliasPointer>
    suspend fun latestBlobs(): List<VaultBlob>
}
