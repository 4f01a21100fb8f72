/*
 * Keeps at most one stored client session in process memory: save overwrites it, clear sets it to
 * null, and load returns whatever is held.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.StoredClientSession

class InMemoryClientAuthSessionStore : ClientAuthSessionStore {
    private var session: StoredClientSession? = null

    override suspend fun load(): StoredClientSession? = session

    override suspend fun save(session: StoredClientSession) {
        this.session = session
    }

    override suspend fun clear() {
        session = null
    }
}
