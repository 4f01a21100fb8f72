package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessengerSyncService {
    private val storeLock = Mutex()
    private var sharedStore: PersonalSelfStore? = null

    // Detaches the shared store under the lock, then closes it outside the lock.
    private suspend fun resetSharedStore() {
        // Reading and clearing in one locked step means concurrent resets never close the same
        // store twice.
        val old = storeLock.withLock {
            val current = sharedStore
            sharedStore = null
            current
        }
        // Failures while closing are ignored.
        runCatching { old?.close() }
    }
}
