package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.StoredClientSession

interface ClientAuthSessionStore {
    /**
     * Null when no session is stored.
     */
    suspend fun load(): StoredClientSession?
    suspend fun save(session: StoredClientSession)
    suspend fun clear()
}
