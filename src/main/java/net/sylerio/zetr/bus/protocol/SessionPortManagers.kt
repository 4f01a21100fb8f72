/*
 * Caches one SessionPortManager per ClientSession, created lazily under a mutex, and forwards each
 * open request to it. Each new manager starts a watcher whose callback removes its entry under the
 * same lock.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object SessionPortManagers {
    private val lock = Mutex()
    private val bySession = mutableMapOf<ClientSession, SessionPortManager>()

    suspend fun open(session: ClientSession, port: UShort?, queueCapacity: Int): ClientPortConnection {
        require(queueCapacity != 0) { "queueCapacity must not be 0" }
        val manager = lock.withLock {
            bySession.getOrPut(session) {
                SessionPortManager(session).also { manager ->
                    // drop the cached manager once its session is gone
                    manager.startWatcher {
                        lock.withLock { bySession.remove(session) }
                    }
                }
            }
        }
        // This runs after the lock is released, so opening a port does not hold up other sessions'
        // lookups.
        return manager.open(port, queueCapacity)
    }
}
