package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.StoredClientSession

interface ClientAuthSessionStore {
    /**
     * The return type is non-null, so an implementation must always produce a session.
     */
    suspend fun load(): StoredClientSession
    suspend fun save(session: StoredClientSession)
    suspend fun clear()
}
