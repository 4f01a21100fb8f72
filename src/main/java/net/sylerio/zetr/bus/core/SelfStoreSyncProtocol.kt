package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.SelfStoreDirectorySnapshot

/**
 * Sync-plane protocol handle over SelfStore links.
 *
 * Exposes sync operations such as the directory snapshot.
 */
interface SelfStoreSyncProtocol {
    suspend fun snapshot(): SelfStoreDirectorySnapshot
}
