package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.RestoredClientSession

/**
 * Opens the app session of a signed-in principal.
 */
interface ClientAppSessionFactory {
    suspend fun open(restoredSession: RestoredClientSession): ClientAppSession
}
